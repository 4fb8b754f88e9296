package ftcore

import app.json.Message

/** A server answer; status 0 is success, 1 a failed exchange. */
open class FTResponse : Message() {

    var status: Int?
        get() = getInt("Status")
        set(value) = setValue(value, "Status")

    var error: Any?
        get() = getValue("Error")
        set(value) = setValue(value, "Error")
}
