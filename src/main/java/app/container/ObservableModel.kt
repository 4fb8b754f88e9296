package app.container

/**
 * Model whose observers are told when it changes.
 */
open class ObservableModel {

    interface Observer {
        fun onObservableChanged(observable: ObservableModel)
    }

    val observers: MutableList<Observer> = mutableListOf()

    fun notifyObservers() {
        for (observer in observers.toList()) observer.onObservableChanged(this)
    }
}
