package com.weldenor.trading.lot.common.stax

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.StartElement
import javax.xml.stream.events.XMLEvent

/**
 * Handles the whole document from its start to its end. A start tag that no child matches is taken
 * as the document's root element: its attributes go to the attribute handlers registered here, and
 * its content is read on this level.
 */
class StartDocumentHandler<T>(override val reader: XMLEventReader, func: (CompoundHandler<*>) -> () -> T) : CompoundHandler<T>() {
    private var result: T? = null
    private var done = false
    private val builder: () -> T = func(this)

    override val value: () -> T = {
        @Suppress("UNCHECKED_CAST")
        if (done) result as T else throw IllegalArgumentException("Unable to build object from document")
    }

    override fun isSingular(): Boolean = true

    override fun matches(event: XMLEvent): Boolean = event.isStartDocument

    override fun process(ev: XMLEvent, strict: Boolean) {
        // This is a working copy for one document. Singular handlers leave it after their first
        // match, so a repeated tag is not taken again, while children stays complete for the next
        // parse.
        val copy = HashSet(children)
        copy.forEach { it.reset() }
        var depth = 0
        while (reader.hasNext()) {
            val next = reader.nextEvent()
            if (next.isEndDocument) break
            val matching = copy.filter { it.matches(next) }
            // Matched elements are read to their end tag by their handler; unmatched ones are
            // only counted, so the nesting depth stays right.
            if (matching.isEmpty() && next is StartElement) {
                // At depth 0 no unmatched element is open, so the first unmatched start tag is the
                // root. Deeper unmatched tags are only skipped, or rejected when strict.
                if (depth == 0) processRoot(next, copy, strict)
                else if (strict) error("Kein Parser für Tag <${next.name}> im XML-Dokument")
                depth++
                continue
            }
            if (matching.isEmpty() && next.isEndElement) {
                // Only unmatched end tags get here. Each one closes a start tag that was counted
                // above.
                depth--
                continue
            }
            matching.forEach { handler ->
                handler.process(next, strict)
                if (handler.isSingular()) copy.remove(handler)
            }
        }
        // The builder runs only after the whole document is read, so every value factory it calls
        // sees its element. Until then value throws.
        result = builder()
        done = true
    }

    /** The root element's attributes are read by the attribute handlers of this level. */
    private fun processRoot(ev: StartElement, copy: MutableSet<Handler<*>>, strict: Boolean) {
        val processed = mutableSetOf<String>()
        copy.filter { it.matchesCurrent(ev) }.forEach { attrHandler ->
            attrHandler.processCurrent(ev)
            copy.remove(attrHandler)
            // Decorators such as optional or conversions wrap the attribute handler. Unwrapping
            // them finds the attribute name, so strict mode treats that attribute as read.
            var h: Handler<*> = attrHandler
            while (h is DecoratingHandler<*, *>) h = h.child
            if (h is CurrentAttrHandler) processed.add(h.attributeName)
        }
        if (strict) {
            ev.attributes.asSequence()
                .firstOrNull { !processed.contains(it.name.localPart) }
                ?.let { attr -> error("Kein Parser für Attribut ${attr.name} = \"${attr.value}\" im XML-Element <${ev.name}>") }
        }
    }

    override fun matchesCurrent(event: XMLEvent): Boolean = false

    override fun processCurrent(ev: XMLEvent) {
        error("Not supported")
    }

    override fun reset() {
        // Clearing done makes value throw again until the next document is fully processed.
        result = null
        done = false
    }
}
