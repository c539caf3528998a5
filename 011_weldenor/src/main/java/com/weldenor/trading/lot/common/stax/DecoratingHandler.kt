/*
 * Forwards every handler operation to a wrapped child so a subclass only has to turn the child's
 * value into another type. Matching, singularity, processing and reset all go straight to the
 * child, so a decorator consumes exactly the events its child would.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

interface DecoratingHandler<RESULT, SOURCE> : Handler<RESULT>, ContainerHandler<SOURCE, RESULT> {
    /**
     * Narrows the container's child to a handler whose value is the SOURCE type that the decorator
     * converts.
     */
    override val child: Handler<SOURCE>

    override fun isSingular(): Boolean {
        return child.isSingular()
    }

    override fun matches(event: XMLEvent): Boolean {
        return child.matches(event)
    }

    override fun matchesCurrent(event: XMLEvent): Boolean {
        return child.matchesCurrent(event)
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
