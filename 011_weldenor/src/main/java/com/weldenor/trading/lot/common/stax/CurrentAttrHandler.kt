/*
 * Reads one attribute from whatever start element it is given, using the
 * matchesCurrent/processCurrent path instead of matches/process. No tag name is checked, only
 * whether the attribute is present.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.Attribute
import javax.xml.stream.events.XMLEvent

class CurrentAttrHandler(val attributeName: String) : Handler<String> {

    override fun isSingular() = true
    /**
     * Null until processCurrent stores a value and again after reset; value() throws while it is
     * null.
     */
    private var result: String? = null


    override val value: () -> String
        get() = {
            if (result == null) {
                throw IllegalArgumentException("Unable to extract text from attribute $attributeName, maybe it should be declared optional()")
            } else {
                result!!
            }
        }

    override fun process(ev: XMLEvent, strict: Boolean) {
        throw IllegalStateException("Not implemented")
    }


    /**
     * Any start element carrying the attribute qualifies, matched by local name only.
     */
    override fun matchesCurrent(event: XMLEvent) = event.isStartElement &&
            event.asStartElement().getAttributes().asSequence()
                .any { (it as Attribute).name.localPart == attributeName }

    override fun processCurrent(ev: XMLEvent) {
        result =
            ev.asStartElement().getAttributes().asSequence().first { (it as Attribute).name.localPart == attributeName }.value
    }

    override fun matches(event: XMLEvent): Boolean = false

    override fun reset() {
        result = null
    }
}
