/*
 * Wraps a handler so that reading its value gives null instead of throwing; events and reset go to
 * the child unchanged.
 */
package com.weldenor.common.kotlin.stax

import javax.xml.stream.events.XMLEvent

class OptionalHandler<Z>(override val child: Handler<Z>) : DecoratingHandler<Z?, Z> {
    override val value: () -> Z?
        get() = {
            try {
                child.value()
            } catch (e: Exception) {
                null
            }
        }

    override fun process(ev: XMLEvent, strict: Boolean) {
        child.process(ev, strict)
    }

    override fun processCurrent(ev: XMLEvent) {
        child.processCurrent(ev)
    }

    override fun reset() {
        child.reset()
    }
}
