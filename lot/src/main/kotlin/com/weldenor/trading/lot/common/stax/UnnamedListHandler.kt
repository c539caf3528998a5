package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

/**
 * Collects the child's value for every element the child matches, in document order.
 */
class UnnamedListHandler<T>(override val child: Handler<T>) : DecoratingHandler<List<T>, T> {
    private val result = mutableListOf<T>()

    override val value: () -> List<T> = { result.toList() }

    /** Stays registered after a match, so repeated elements all reach it. */
    override fun isSingular(): Boolean = false

    override fun process(ev: XMLEvent, strict: Boolean) {
        // The child is reset before each element, so one element's value cannot carry over into
        // the next.
        child.reset()
        child.process(ev, strict)
        // The value is taken at once, because the next element overwrites the child's state.
        result.add(child.value())
    }

    override fun processCurrent(ev: XMLEvent) {
        child.processCurrent(ev)
        result.add(child.value())
    }

    override fun reset() {
        result.clear()
    }
}
