package com.weldenor.trading.lot.common.stax

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.StartElement
import javax.xml.stream.events.XMLEvent

/**
 * Handles one element named tagName: attribute handlers run on the start tag, child handlers on
 * nested events, then func's builder makes the result.
 */
class SingleHandler<T>(private val tagName: String, override val reader: XMLEventReader, func: (CompoundHandler<*>) -> () -> T) : CompoundHandler<T>() {
    override fun isSingular() = true
    override val value: () -> T = {
        result ?: throw IllegalArgumentException("Unable to build object from tag $tagName")
    }
    private var result: T? = null
    private val builder: () -> T

    override fun matches(event: XMLEvent) = event.isStartElement && event.asStartElement().name.localPart == tagName

    override fun matchesCurrent(event: XMLEvent) = false

    override fun processCurrent(ev: XMLEvent) {
        error("Not yet implemented")
    }

    override fun reset() {
        result = null
    }

    override fun process(ev: XMLEvent, strict: Boolean) {
        require(ev is StartElement)
        // Works on a copy so handlers removed as consumed stay registered for the next element.
        val copy = HashSet(this.children)
        // Resetting first keeps values from an earlier element from leaking into this one.
        copy.forEach(Handler<*>::reset)
        // Names of attributes consumed by handlers, directly or wrapped in up to two decorators
        val processedAttributeNames = mutableSetOf<String>()
        copy.filter { it.matchesCurrent(ev) }.forEach { attrHandler ->
            attrHandler.processCurrent(ev)
            copy.remove(attrHandler)
            // Deeper decorator nesting is not unwrapped, so its attribute counts as unprocessed in
            // strict mode.
            when {
                attrHandler is CurrentAttrHandler -> processedAttributeNames.add(attrHandler.attributeName)
                attrHandler is DecoratingHandler<*, *> && attrHandler.child is CurrentAttrHandler -> processedAttributeNames.add((attrHandler.child as CurrentAttrHandler).attributeName)
                attrHandler is DecoratingHandler<*, *> && attrHandler.child is DecoratingHandler<*, *> && (attrHandler.child as DecoratingHandler<*, *>).child is CurrentAttrHandler -> processedAttributeNames.add(((attrHandler.child as DecoratingHandler<*, *>).child as CurrentAttrHandler).attributeName)
            }
        }
        // Strict mode fails on the first attribute no handler consumed.
        if (strict) {
            ev.attributes.asSequence()
                .firstOrNull { !processedAttributeNames.contains(it.name.localPart) }
                ?.let { attr -> error("Kein Parser für Attribut ${attr.name} = \"${attr.value}\" im XML-Element <${this.tagName}>") }
        }
        // Reads until this tag's own end; a nested element with the same local name ends the loop
        // early.
        while (true) {
            val next = reader.nextEvent()
            if (next.isEndElement && next.asEndElement().name.localPart == this.tagName) {
                break
            }
            // Text events are always allowed; any other unmatched event fails in strict mode.
            if (strict && copy.none { it.matches(next) } && !next.isCharacters) {
                when (next) {
                    is StartElement -> error("Kein Parser für Tag <${next.name}> im XML-Element <${this.tagName}>")
                    else -> error("Kein Parser für Element $ev: $next")
                }
            }
            // Hier könnte man noch eine Optimierung vorsehen desart, dass für den Fall, dass
            // ein Handler aus der Liste der copy entfernt wird, ein neues copy -Objekt
            // erzeugt wird. Damit wäre gewährleistet, dass bei einem Typ, der sich unspezifischer
            // als der andere ist, der Typ mit der größten Spezifizität als letztes verarbeitet wird.
            copy.filter { it.matches(next) }.forEach { handler ->
                handler.process(next, strict)
                // Singular handlers are dropped after one match, so a repeated child tag then
                // counts as unmatched.
                if (handler.isSingular()) {
                    copy.remove(handler)
                }
            }
        }
        this.result = this.builder()
    }

    /**
     * func receives this handler before construction ends, so it must only capture it, not read
     * results yet.
     */
    init {
        builder = func(this)
    }
}
