/*
 * Parses the child's text as a date by trying a dashed ISO pattern and then a compact eight-digit
 * pattern. The first pattern that succeeds gives the result, and when both fail it raises an error
 * that names the text.
 */
package com.weldenor.trading.lot.common.stax

import javax.xml.stream.events.XMLEvent

import com.weldenor.trading.common.toLocalDate

import kotlinx.datetime.LocalDate

class LocalDateHandler(override val child: Handler<String>) : DecoratingHandler<LocalDate, String> {
    val patterns = arrayOf("yyyy-MM-dd", "yyyyMMdd")

    /**
     * Failures from either pattern are caught, and the child is read again for each attempt and
     * for the error message. For example, an eight-digit string fails the first pattern and is
     * parsed by the second.
     */
    override val value: () -> LocalDate = {
        patterns.asSequence().mapNotNull { pattern ->
            runCatching { child().toLocalDate(pattern) }.getOrNull()
        }.firstOrNull() ?: error("${child()} konnte nicht als Datum geparst werden")
    }

    override fun process(ev: XMLEvent, strict: Boolean) = child.process(ev, strict)
    override fun processCurrent(ev: XMLEvent) = child.processCurrent(ev)
    override fun reset() = child.reset()
}
