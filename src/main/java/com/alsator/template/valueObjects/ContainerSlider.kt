/*
 * A folder of slider items plus an integer index starting at 0.
 */
package com.alsator.template.valueObjects

class ContainerSlider : ContainerFolder() {

    var index: Int = 0
    var items: ArrayList<Any> = arrayListOf()
}
