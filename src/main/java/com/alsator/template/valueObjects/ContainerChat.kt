package com.alsator.template.valueObjects

/**
 * A conversation with a partner; its entries are the listed containers.
 */
open class ContainerChat : ContainerList() {

    var partner: ContainerUser? = null
    /** Kept on the device only, never sent. */
    var isLocal: Boolean = false
    var isSystem: Boolean = false
}
