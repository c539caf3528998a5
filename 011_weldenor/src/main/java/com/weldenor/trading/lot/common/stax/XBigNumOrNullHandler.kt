/*
 * Decorates a string handler, returning null for empty text and otherwise the comma-stripped text
 * parsed as XBigNum; other calls delegate to the child.
 */
package com.weldenor.trading.lot.common.stax

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import javax.xml.stream.events.XMLEvent

class XBigNumOrNullHandler(override val child: Handler<String>) : DecoratingHandler<XBigNum?, String> {
    override val value: () -> XBigNum?
        get() = { if (child.value().isNotEmpty()) child.value().replace(",", "").toXBigNum() else null }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)

    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)

    override fun reset() = child.reset()
}
