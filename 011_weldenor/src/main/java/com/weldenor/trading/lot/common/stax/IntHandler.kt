/*
 * Parses the child's text as an Int and fails when the text is missing or non-numeric.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

class IntHandler(override val child: Handler<String>) : DecoratingHandler<Int, String> {
    /**
     * On empty or non-numeric text, toInt throws NumberFormatException, an
     * IllegalArgumentException, which ListHandler wraps with the tag name.
     */
    override val value: () -> Int = { child().toInt() }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)
    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)
    override fun reset() = child.reset()
}
