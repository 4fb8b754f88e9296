package app.cells

/** The kinds of list cell; ListView recycles only cells of the same kind. */
enum class ViewType { Container, User, Session, Message, Picture }
