/*
 * Decorates a string handler, parsing its text as an XBigNum with commas removed; events and reset
 * go straight to the child.
 */
package com.weldenor.trading.lot.common.stax

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import javax.xml.stream.events.XMLEvent

class XBigNumHandler(override val child: Handler<String>) : DecoratingHandler<XBigNum, String> {
    /**
     * Example: child text "1,250.75" is parsed from "1250.75".
     */
    override val value: () -> XBigNum
        get() = { child.value().run { this.replace(",", "").toXBigNum() } }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)

    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)

    override fun reset() = child.reset()
}
