/*
 * Wraps a filter and a context object and hands execution to the filter. After clear() drops both,
 * every later execute returns false.
 */
package app.command

class Command(dataSource: CommandFilter, context: Any) {
    interface CommandFilter {
        fun accept(command: Command, data: Any?, forward: Boolean): Boolean
    }

    var dataSource: CommandFilter? = dataSource
    var context: Any? = context

    fun clear() {
        dataSource = null
        context = null
    }

    fun execute(data: Any?, forward: Boolean): Boolean {
        // a cleared command is not accepted
        val dataSource = this.dataSource
        // Reading the property into a local first is what allows the smart cast of the mutable
        // field before the call.
        return dataSource != null && dataSource.accept(this, data, forward)
    }
}
