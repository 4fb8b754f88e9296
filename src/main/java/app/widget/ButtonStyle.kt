package app.widget

/** Look of a ButtonView: Core is the filled main action, Muted a quiet grey one, Icon a bare glyph. */
enum class ButtonStyle { Core, Muted, Icon }
