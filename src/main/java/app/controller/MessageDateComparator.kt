/*
 * Orders messages by sentAt, oldest first, using compareDates; a null sentAt throws.
 */
package app.controller

import app.util.compareDates
import com.alsator.template.valueObjects.ContainerMessage

class MessageDateComparator : Comparator<ContainerMessage> {
    override fun compare(a: ContainerMessage, b: ContainerMessage): Int {
        return compareDates(a.sentAt!!, b.sentAt!!)
    }

}
