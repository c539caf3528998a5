/*
 * Collects one built item for each occurrence of a named element while the event stream is pulled
 * from the reader. For each opening tag, process resets a copy of the child handlers, lets the
 * ones that match the start element read its attributes, then feeds nested events to the matching
 * children until the closing tag. At that point the builder turns the children's state into an
 * item that is appended to the list. Strict mode rejects attributes and elements that no child
 * handles.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.XMLEventReader
import javax.xml.stream.events.Attribute
import javax.xml.stream.events.StartElement
import javax.xml.stream.events.XMLEvent

class ListHandler<T>(private val tagName: String, func: (CompoundHandler<*>) -> () -> T, override val reader: XMLEventReader) : CompoundHandler<List<T>>() {
    private var result: MutableList<T> = mutableListOf()
    /**
     * The emptiness check runs when value is read, but the returned function reads result only
     * when it is called.
     */
    override val value: () -> List<T>
        get() = if (result.isEmpty()) throw IllegalArgumentException("Unable to find any valid element tagged $tagName") else { -> result }
    /**
     * func runs once, with this handler, while the object is constructed; the builder it returns
     * then runs once per closing tag.
     */
    private val builder: () -> T = func(this)
    private var isSingular = false

    /**
     * isSingular stays false, so a parent keeps offering this handler every repeated occurrence of
     * the tag.
     */
    override fun isSingular(): Boolean = isSingular

    override fun matches(event: XMLEvent): Boolean = event.isStartElement && event.asStartElement().name.localPart == tagName

    override fun process(ev: XMLEvent, strict: Boolean) {
        require(ev is StartElement)
        // Children are reset and worked on through a copy, so removing finished ones doesn't
        // change the registered set for the next occurrence.
        val copy = HashSet(children)
        copy.forEach { it.reset() }
        val processedAttributeNames = mutableSetOf<String>()
        // Handlers that read the start element itself are done after this step and are taken out
        // so that nested events never reach them.
        copy.filter { it.matchesCurrent(ev) }.forEach {
            it.processCurrent(ev)
            copy.remove(it)
            // attribute handlers may be wrapped in up to two decorators
            when (it) {
                is CurrentAttrHandler -> processedAttributeNames.add(it.attributeName)
                is DecoratingHandler<*, *> -> when (val child = it.child) {
                    is CurrentAttrHandler -> processedAttributeNames.add(child.attributeName)
                    is DecoratingHandler<*, *> -> when (val grandChild = child.child) {
                        is CurrentAttrHandler -> processedAttributeNames.add(grandChild.attributeName)
                    }
                }
            }
        }
        // In strict mode, the first attribute that no handler consumed aborts parsing, so an
        // element with one unknown attribute fails even when all its child elements are known.
        if (strict) ev.attributes.asSequence().map { it as Attribute }.filter { !processedAttributeNames.contains(it.name.localPart) }.firstOrNull()?.let { error("Kein Parser für Attribut ${it.name} = \"${it.value}\" im XML-Element <$tagName>") }
        while (true) {
            val next = reader.nextEvent()
            // Only the closing tag with this element's local name ends the loop and triggers the
            // build.
            if (next.isEndElement && next.asEndElement().name.localPart == tagName) {
                try {
                    // One item is appended per occurrence, so three tagged elements leave three
                    // entries until reset.
                    result.add(builder())
                    return
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException("Unable to build info from $tagName", e)
                }
            }
            // Character events such as whitespace between tags are tolerated even in strict mode.
            if (strict && copy.none { it.matches(next) } && !next.isCharacters) error("Kein Parser für Element $ev")
            copy.filter { it.matches(next) }.forEach {
                it.process(next, strict)
                // A singular child stops receiving events after its first match, so a later
                // duplicate is skipped unless strict mode rejects it.
                if (it.isSingular()) copy.remove(it)
            }
        }
    }

    override fun matchesCurrent(event: XMLEvent): Boolean {
        // A list never consumes data from its parent's start element.
        return false
    }

    override fun processCurrent(ev: XMLEvent) {
        error("Not yet implemented")
    }

    /**
     * Swapping in a new list discards earlier items, so value fails again until a new occurrence
     * is processed.
     */
    override fun reset() {
        result = mutableListOf()
    }

}
