/*
 * Turns a child handler's text into a LocalDateTime by trying four fixed date-time layouts in
 * order. Event processing and reset pass straight through to the child.
 */
package com.weldenor.common.kotlin.stax

import com.weldenor.trading.common.toLocalDateTime
import javax.xml.stream.events.XMLEvent
import kotlinx.datetime.LocalDateTime

class LocalDateTimeOrNullHandler(override val child: Handler<String>) : DecoratingHandler<LocalDateTime?, String> {

    private val patterns = arrayOf(
        "yyyy-MM-dd;HHmmss",
        "yyyy-MM-dd HHmmss",
        "yyyyMMdd;HHmmss",
        "yyyyMMdd HHmmss"
    )

    /**
     * Empty text yields null. Otherwise the first pattern that parses wins; if none parses, an
     * IllegalStateException carrying the text is thrown. child.value() is read again for each
     * pattern tried.
     */
    override val value: () -> LocalDateTime?
        get() = {
            if (child.value().isNotEmpty()) patterns.asSequence()
                .mapNotNull { parse(it) }
                .firstOrNull()
                ?: throw java.lang.IllegalStateException("${child.value()} konnte nicht als Zeitstemplel geparst werden")
            else null
        }

    override fun process(ev: XMLEvent, strict: Boolean) {
        child.process(ev, strict)
    }

    override fun processCurrent(ev: XMLEvent) {
        child.processCurrent(ev)
    }

    override fun reset() {
        child.reset()
    }

    /**
     * Any failure from toLocalDateTime becomes null, so the sequence moves on to the next pattern.
     */
    private fun parse(pattern: String): LocalDateTime? = runCatching {
        child.value().toLocalDateTime(pattern)
    }.getOrNull()
}
