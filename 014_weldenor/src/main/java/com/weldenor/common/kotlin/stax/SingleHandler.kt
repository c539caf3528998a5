/*
 * Parses one XML element with a given local name into a T. On the start tag, children that read
 * attributes of the current element consume it. Then events are pulled from the shared reader up
 * to the matching end tag, and each event is dispatched to the children that match it. At the end
 * tag the builder produces the result.
 */
package com.weldenor.common.kotlin.stax

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.StartElement
import javax.xml.stream.events.XMLEvent

class SingleHandler<T>(
    private val tagName: String,
    override val reader: XMLEventReader,
    func: (CompoundHandler<*>) -> () -> T
) : CompoundHandler<T>() {

    private var result: T? = null
    /**
     * func is called once, in the constructor, with this handler; the lambda it returns is run at
     * each end tag.
     */
    private val builder = func(this)

    override val value: () -> T
        get() = { result ?: throw java.lang.IllegalArgumentException("Unable to build object from tag $tagName") }

    override fun isSingular(): Boolean = true

    override fun matches(event: XMLEvent): Boolean =
        event.isStartElement && event.asStartElement().name.localPart == tagName

    override fun process(ev: XMLEvent, strict: Boolean) {
        require(ev is StartElement)
        // Each element gets a fresh copy, so removing attribute or singular handlers does not
        // affect later elements; every child is reset first.
        val copy = HashSet(children)
        copy.forEach { it.reset() }
        // attributes consumed by child handlers; in strict mode any other attribute is rejected
        val processedAttributeNames = mutableSetOf<String>()
        for (attrHandler in copy.filter { it.matchesCurrent(ev) }) {
            attrHandler.processCurrent(ev)
            copy.remove(attrHandler)

            // The attribute name is found through up to two decorators; any other matched handler
            // hits continue, and its attribute is not recorded.
            processedAttributeNames += when {
                attrHandler is CurrentAttrHandler -> attrHandler.attributeName
                attrHandler is DecoratingHandler<*, *> && attrHandler.child is CurrentAttrHandler -> (attrHandler.child as CurrentAttrHandler).attributeName
                attrHandler is DecoratingHandler<*, *> && attrHandler.child is DecoratingHandler<*, *> && (attrHandler.child as DecoratingHandler<*, *>).child is CurrentAttrHandler -> ((attrHandler.child as DecoratingHandler<*, *>).child as CurrentAttrHandler).attributeName
                else -> continue
            }
        }

        // In strict mode the first attribute no child claimed fails the parse.
        if(strict) ev.attributes.asSequence()
            .filter { !processedAttributeNames.contains(it.name.localPart)  }
            .firstOrNull()?.let { attr -> throw java.lang.IllegalStateException("Kein Parser für Attribut ${attr.name} = \"${attr.value}\" im XML-Element <$tagName>") }

        while (true) {
            val next = reader.nextEvent()
            // Reaching the end tag stops the loop and runs the builder, leaving the reader just
            // past this element.
            if (next.isEndElement && next.asEndElement().name.localPart == tagName) {
                result = builder()
                return
            }
            if (strict) {
                // Character events are always tolerated; any other event that no remaining child
                // matches is an error in strict mode.
                if (copy.none { it.matches(next) } && !next.isCharacters)
                    if (next is StartElement) throw java.lang.IllegalStateException("Kein Parser für Tag <${next.name}> im XML-Element <$tagName>")
                    else throw java.lang.IllegalStateException("Kein Parser für Element $ev: $next")
            }
            copy.filter { it.matches(next) }.forEach {
                it.process(next, strict)
                // Singular children handle one occurrence per element; later matches go unhandled
                // and, in strict mode, fail.
                if (it.isSingular()) copy.remove(it)
            }
        }
    }

    override fun matchesCurrent(event: XMLEvent): Boolean = false

    override fun processCurrent(ev: XMLEvent) {
        error("Not yet implemented")
    }

    /**
     * Only result is cleared here; children are reset at the start of each process call.
     */
    override fun reset() {
        result = null
    }
}
