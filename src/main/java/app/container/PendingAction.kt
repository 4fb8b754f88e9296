package app.container

/**
 * A running task that keeps the app busy; owner is the one that started it.
 */
class PendingAction(val owner: Any)
