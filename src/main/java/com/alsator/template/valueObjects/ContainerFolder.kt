package com.alsator.template.valueObjects

/**
 * A folder of the project; its children become the listed containers.
 */
open class ContainerFolder : ContainerList()
