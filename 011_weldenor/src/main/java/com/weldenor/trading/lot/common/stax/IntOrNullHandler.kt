/*
 * Maps empty text to null and parses any other text as an Int.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

class IntOrNullHandler(override val child: Handler<String>) : DecoratingHandler<Int?, String> {
    /**
     * For example, "" gives null and "42" gives 42, but " " still reaches toInt and throws.
     */
    override val value: () -> Int? = {
        child().takeIf(String::isNotEmpty)?.toInt()
    }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)
    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)
    override fun reset() = child.reset()
}
