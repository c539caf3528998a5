/*
 * Contract for streaming XML handlers that consume events and expose their parsed value through a
 * function.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

interface Handler<T> {
    val value: () -> T

    /**
     * Lets a handler be read as handler() instead of handler.value().
     */
    operator fun invoke() = value()

    fun isSingular(): Boolean
    fun matches(event: XMLEvent): Boolean
    fun process(ev: XMLEvent, strict: Boolean)
    fun matchesCurrent(event: XMLEvent): Boolean
    fun processCurrent(ev: XMLEvent)
    fun reset()
}
