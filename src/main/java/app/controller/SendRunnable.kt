package app.controller

import com.alsator.template.handlers.InterfaceHandler

/** The delayed send of InterfaceHandler (id 0). */
class SendRunnable(private val id: Int, private val handler: InterfaceHandler) : Runnable {

    override fun run() {
        if (id == 0) handler.send()
    }
}
