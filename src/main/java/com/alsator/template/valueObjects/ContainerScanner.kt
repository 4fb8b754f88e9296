/*
 * Holds a scanner's fixed integer type and an optional result command.
 */
package com.alsator.template.valueObjects

import app.command.Command
import app.container.Container

class ContainerScanner(val type: Int) : Container() {

    var result: Command? = null
}
