/*
 * Holds the text of one matched element until reset: process pulls the text from the shared
 * reader, and value, called after parsing, hands it back or throws when nothing matched since the
 * last reset.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.XMLEvent

/**
 * Reads the text of a text-only element named tagName; the reader is left on its end tag.
 */
class TagTextHandler(private val tagName: String, private val reader: XMLEventReader) : Handler<String> {
    private var result: String? = null

    override val value: () -> String
        get() = {
            result ?: throw IllegalArgumentException("Unable to extract text from tag $tagName, maybe it should be declared optional()")
        }

    override fun isSingular(): Boolean = true

    override fun matches(event: XMLEvent): Boolean = event.isStartElement && event.asStartElement().name.localPart == tagName

    override fun process(ev: XMLEvent, strict: Boolean) {
        // getElementText reads from the reader, not from ev, so ev must be the start element just
        // taken from that same reader; a second match overwrites the first text.
        result = reader.elementText
    }

    override fun matchesCurrent(event: XMLEvent): Boolean = false

    override fun processCurrent(ev: XMLEvent) {
        error("Not supported")
    }

    override fun reset() {
        result = null
    }
}
