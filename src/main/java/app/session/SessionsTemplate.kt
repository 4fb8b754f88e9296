package app.session

import android.annotation.SuppressLint
import android.content.Context
import app.container.Container
import app.widget.Bounds

/** A list of sessions (a session folder or the user's agenda), each row an AgendaSessionView. */
@SuppressLint("ViewConstructor")
class SessionsTemplate(container: Container, bounds: Bounds, context: Context) : ContainerListTemplate(container, bounds, context)
