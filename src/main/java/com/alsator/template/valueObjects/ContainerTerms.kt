/*
 * Holds a fixed integer type plus summary and text commands.
 */
package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

class ContainerTerms(val type: Int) : Container() {

    var summary: Command? = null
    var text: Command? = null
}
