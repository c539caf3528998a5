/*
 * Turns the child's string into null when it is empty, for optional text or attributes.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

class EmptyAsNullHandler(override val child: Handler<String>) : DecoratingHandler<String?, String> {

    /**
     * The child is read on every call, so a reset child yields a fresh result.
     */
    override val value: () -> String? = { child().takeIf(String::isNotEmpty) }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)
    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)
    override fun reset() = child.reset()
}
