package app.data

import app.container.Container
import app.container.ContainerList2
import app.container.ObservableModel
import app.container.PendingAction
import com.alsator.template.valueObjects.ContainerLanguage
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerStack
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.Navigation
import com.alsator.template.valueObjects.RequestBase

/**
 * Everything the handlers and views share: the user, the project, the screen stack and the
 * request queues. Observers hear when the pending action changes.
 */
class AppState : ObservableModel() {

    val user = ContainerUser()
    val project = ContainerProject()
    var language: ContainerLanguage? = null
    val navigation = Navigation()

    /** Bottom element of the stack; AppController2 puts it there. */
    val root = Container()
    val stack = ContainerStack()

    /** Requests waiting to be sent. */
    val requests = ContainerList2<RequestBase>()
    /** Requests whose response has arrived. */
    val responses = ContainerList2<RequestBase>()

    private var task: PendingAction? = null

    /** The running task that keeps the app busy (the busy overlay shows while it is set). */
    val pendingAction: PendingAction? get() = task

    fun setPendingAction(action: PendingAction?) {
        task = action
        notifyObservers()
    }
}
