/*
 * Orders messages newest first by swapping the arguments to compareDates; a null sentAt throws.
 */
package app.controller

import app.util.compareDates
import com.alsator.template.valueObjects.ContainerMessage

class MessageDateDescComparator : Comparator<ContainerMessage> {
    override fun compare(a: ContainerMessage, b: ContainerMessage): Int {
        return compareDates(b.sentAt!!, a.sentAt!!)
    }

}
