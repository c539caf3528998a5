/*
 * Captures one attribute's value from a start element with a given local tag name, using the
 * matches/process path rather than matchesCurrent/processCurrent; the stored string is read
 * through value and cleared by reset.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.Attribute
import javax.xml.stream.events.XMLEvent

class AttrHandler(
    private val tagName: String,
    val attributeName: String
) : Handler<String> {

    /**
     * Null until process stores a value and again after reset; value() throws while it is null.
     */
    private var result: String? = null

    override fun isSingular() = true

    override val value: () -> String
        get() = {
            if (result == null)
                throw IllegalArgumentException("Unable to extract text from $tagName with attribute $attributeName, maybe it should be declared optional()")
            else
                result!!
        }

    override fun matchesCurrent(event: XMLEvent): Boolean = false

    override fun processCurrent(ev: XMLEvent) {
        throw IllegalStateException("Not yet implemented")
    }

    /**
     * Needs matches to have confirmed the attribute is present first, otherwise first throws
     * NoSuchElementException.
     */
    override fun process(ev: XMLEvent, strict: Boolean) {
        result =
            ev.asStartElement().getAttributes().asSequence().first { (it as Attribute).name.localPart == attributeName }.value
    }

    /**
     * Tag and attribute are compared by local part only, so namespace prefixes are ignored.
     */
    override fun matches(event: XMLEvent): Boolean =
        (event.isStartElement && event.asStartElement().getName().localPart == tagName && event.asStartElement()
            .getAttributes().asSequence().any { (it as Attribute).name.localPart == attributeName })

    override fun reset() {
        result = null
    }
}
