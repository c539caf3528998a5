/*
 * Entry points for parsing XML with the handler DSL. Each staks overload opens an XMLEventReader
 * from its source and builds a StaxBuilder with the strict flag and the caller's function, then
 * returns what process() yields. The reader functions share one factory setup. The extension
 * functions add handlers to a CompoundHandler, passing along its reader where needed, so nested
 * tags can be declared inside single, list and startDocument blocks.
 */
package com.weldenor.trading.lot.common.stax

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLResolver
import javax.xml.stream.XMLStreamReader
import javax.xml.transform.Source
import org.codehaus.stax2.XMLInputFactory2

fun <T> staks(input: InputStream, strict: Boolean, func: StaxBuilder<T>.() -> () -> T): T =
    StaxBuilder(reader(input), strict, func).process()

fun <T> staks(input: InputStream, encoding: String, strict: Boolean, func: StaxBuilder<T>.() -> () -> T): T =
    StaxBuilder(reader(input, encoding), strict, func).process()

fun <T> staks(file: File, strict: Boolean, func: StaxBuilder<T>.() -> () -> T): T =
    StaxBuilder(reader(file), strict, func).process()

fun <T> staks(source: Source, strict: Boolean, func: StaxBuilder<T>.() -> () -> T): T =
    StaxBuilder(reader(source), strict, func).process()

fun <T> staks(reader: XMLStreamReader, strict: Boolean, func: StaxBuilder<T>.() -> () -> T): T =
    StaxBuilder(reader(reader), strict, func).process()

fun <T> staks(src: URL, strict: Boolean, func: StaxBuilder<T>.() -> () -> T): T =
    StaxBuilder(reader(src), strict, func).process()

fun reader(file: File) = factory().createXMLEventReader(file)

fun reader(inputStream: InputStream) = factory().createXMLEventReader(inputStream)

fun reader(inputStream: InputStream, encoding: String) =
    factory().createXMLEventReader(inputStream, encoding)

fun reader(reader: XMLStreamReader) = factory().createXMLEventReader(reader)

fun reader(source: Source) = factory().createXMLEventReader(source)

fun reader(source: URL) = factory().createXMLEventReader(source)

/**
 * A new factory is created per reader. The cast throws ClassCastException unless the platform
 * supplies a stax2 XMLInputFactory2.
 */
private fun factory() = (XMLInputFactory.newInstance() as XMLInputFactory2).also {
    it.configureForConvenience()
    // External entities are not supported, and any entity the resolver is still asked for gets an
    // empty stream, so nothing outside the input is read.
    it.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
    it.xmlResolver = XMLResolver { _, _, _, _ -> ByteArrayInputStream(ByteArray(0)) }
}


fun CompoundHandler<*>.tagText(tagName: String): TagTextHandler =
    registerChild(TagTextHandler(tagName, reader))

fun CompoundHandler<*>.attribute(tagName: String, attributeName: String): AttrHandler =
    registerChild(AttrHandler(tagName, attributeName))

/**
 * Reads an attribute of the element being processed; SingleHandler records this name for its
 * strict attribute check.
 */
fun CompoundHandler<*>.attribute(attributeName: String): CurrentAttrHandler =
    registerChild(CurrentAttrHandler(attributeName))

fun <T> CompoundHandler<*>.list(tagName: String, func: CompoundHandler<*>.() -> () -> T): ListHandler<T> =
    registerChild(ListHandler(tagName, func, reader))

/**
 * Wraps an existing handler through decorate rather than registering a new tag handler.
 */
fun <T> CompoundHandler<*>.list(handler: Handler<T>): Handler<List<T>> =
    decorate(UnnamedListHandler(handler))

fun <T> CompoundHandler<*>.single(tagName: String, func: CompoundHandler<*>.() -> () -> T): SingleHandler<T> =
    registerChild(SingleHandler(tagName, reader, func))

fun <T> CompoundHandler<*>.startDocument(func: CompoundHandler<*>.() -> () -> T): StartDocumentHandler<T> =
    registerChild(StartDocumentHandler(reader, func))
