package app.tracking

/** Tracked actions; the code stored and sent is the event priority that records them. */
enum class TrackingAction(val code: Int) {
    Default(1),
    ProjectChosen(2),
    ContainerShown(3),
    ApplicationActive(4),
    Scan(5),
    PdfOpened(6);

    companion object {
        fun code(priority: Int): Int? = values().firstOrNull { it.code == priority }?.code
    }
}
