package app.session

import android.annotation.SuppressLint
import android.content.Context
import app.container.Container
import app.widget.Bounds

/** The public feed: its posts as message rows, each with a like button (the message's imageBlock). */
@SuppressLint("ViewConstructor")
class FeedTemplate(container: Container, bounds: Bounds, context: Context) : MessagesTemplate(container, bounds, context)
