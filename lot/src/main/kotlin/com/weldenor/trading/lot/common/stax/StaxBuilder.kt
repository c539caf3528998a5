package com.weldenor.trading.lot.common.stax

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.XMLEvent

/**
 * Top level of a staks parse: func registers the handlers on this builder and returns the result
 * thunk; process feeds every event of the stream to the matching handlers, then builds the result.
 */
class StaxBuilder<T>(override val reader: XMLEventReader, private val strict: Boolean, func: StaxBuilder<T>.() -> () -> T) : CompoundHandler<T>() {
    /**
     * func runs inside the constructor, so all handlers are registered before process reads the
     * first event.
     */
    private val builder: () -> T = func()

    override val value: () -> T = { builder() }

    fun process(): T {
        try {
            while (reader.hasNext()) {
                val ev = reader.nextEvent()
                // Only the first level sees these events. Handlers that match read their nested
                // events from the reader themselves.
                children.filter { it.matches(ev) }.forEach { it.process(ev, strict) }
            }
        } finally {
            // The reader is closed even when a handler throws, for example on an unknown tag in
            // strict mode.
            reader.close()
        }
        // The result is built after the reader is closed, so value factories must not read from
        // it.
        return value()
    }

    override fun isSingular(): Boolean = true

    override fun matches(event: XMLEvent): Boolean = false

    override fun process(ev: XMLEvent, strict: Boolean) {
        error("Not supported")
    }

    override fun matchesCurrent(event: XMLEvent): Boolean = false

    override fun processCurrent(ev: XMLEvent) {
        error("Not supported")
    }

    override fun reset() {
    }
}
