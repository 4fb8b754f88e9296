package com.alsator.template.valueObjects

import app.container.Container

/**
 * A conversation with a partner; its entries are the listed containers.
 */
open class ContainerChat : ContainerList() {

    var partner: ContainerUser? = null
    var conversations: List<Container>
        get() = containers
        set(value) { containers = value }
    /** Kept on the device only, never sent. */
    var isLocal: Boolean = false
    var isSystem: Boolean = false
}
