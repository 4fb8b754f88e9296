package app.container

import app.base.ContainerBase
import app.command.Command
import com.alsator.template.valueObjects.ContainerFile

/**
 * Base of every screen and content element; commands are set by the handlers that serve it.
 */
open class Container : ContainerBase() {

    var id: Int? = null
    var identifier: String? = null
    var key: String? = null
    open var userId: String? = null
    var ownerId: String? = null

    var title: String? = null
        set(value) {
            val old = field
            field = value
            firePropertyChange(old, value, "title")
        }

    var openCommand: Command? = null
    var addCommand: Command? = null
    var attachCommand: Command? = null
    var deleteCommand: Command? = null
    var removeCommand: Command? = null
    var releaseCommand: Command? = null
    var runCommand: Command? = null
    var backCommand: Command? = null
    var upCommand: Command? = null
    var closeCommand: Command? = null
    var selectCommand: Command? = null
    var command: Command? = null

    /** 1 tab bar, 2 navigation bar only, 4 no status bar; 0 means unset. */
    var barsMode: Int = 1
    var transition: Int = 0
    var isHidden: Boolean = false

    var icon: ContainerFile? = null
    var iconActive: ContainerFile? = null
    var iconColor: Int? = null
    var iconBackgroundColor: Int? = null
    var file: ContainerFile? = null
    var previewFile: ContainerFile? = null

    fun iconCode(): String? = getAttribute("IconCode")

    /** The text of an attribute in the project's chosen language (the parser keeps one language). */
    fun localized(key: String): String? = getAttribute(key)
}
