/*
 * Forwards event handling and reset to its string child and applies convert to the child's value
 * lazily, each time the value lambda is invoked.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

class CustomTypeHandler<T>(override val child: Handler<String>, val convert: (String) -> T) : DecoratingHandler<T, String> {
    override val value: () -> T
        get() = { convert(child.value()) }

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
