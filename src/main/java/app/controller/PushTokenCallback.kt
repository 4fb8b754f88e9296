package app.controller

import com.alsator.template.valueObjects.RequestPush
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Sends the push token to the server once it has been fetched. */
class PushTokenCallback(private val handler: NotificationWizardHandler) : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        val token = task.result
        if (!task.isSuccessful || token == null) {
            return
        }
        handler.model.requests.add(RequestPush().apply { setValue(token, "Token") })
    }
}
