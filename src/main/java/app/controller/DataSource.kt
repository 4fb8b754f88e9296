/*
 * Declares the lifecycle operations over Container items that a data source exposes, most taking a
 * remote flag, plus a command hook and a nullable flag query.
 */
package app.controller

import app.container.Container

interface DataSource {
    fun attachItem(data: Container?, remote: Boolean)

    /**
     * The generic return type gives callers back the same Container subtype they passed in.
     */
    fun <T : Container> createItem(data: T): T

    fun addItem(data: Container, remote: Boolean)

    /**
     * Dispose step, the inverse of createItem.
     */
    fun navigate(data: Container)

    fun deleteItem(data: Container)

    fun queryFlag(hint: Boolean): Boolean?

    fun releaseItem(data: Container, remote: Boolean)

    fun removeItem(data: Container?, remote: Boolean)

    fun executeCommand(data: Container, argument: Any?, later: Boolean): Boolean

    fun initItem(data: Container, remote: Boolean)
}
