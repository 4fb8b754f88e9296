/*
 * A user that also keeps an untyped list of talks.
 */
package com.alsator.template.valueObjects

class ContainerSpeaker : ContainerUser() {

    var talks: ArrayList<Any> = arrayListOf()
}
