/*
 * Parses the wrapped handler's text into a LocalDateTime. The date may have dashes or not, a
 * semicolon or a space separates it from the time, and the time may have colons or not.
 */
package com.weldenor.trading.lot.common.stax

import com.weldenor.trading.common.toLocalDateTime
import kotlinx.datetime.LocalDateTime

class LocalDateTimeHandler(override val child: Handler<String>) : DecoratingHandler<LocalDateTime, String> {
    private val patterns = arrayOf(
        "yyyy-MM-dd;HHmmss",
        "yyyy-MM-dd HHmmss",
        "yyyyMMdd;HHmmss",
        "yyyyMMdd HHmmss",
        "yyyy-MM-dd;HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyyMMdd;HH:mm:ss",
        "yyyyMMdd HH:mm:ss"
    )

    /**
     * Empty text gets no special case here: it fails every pattern and raises the exception.
     */
    override val value: () -> LocalDateTime = {
        patterns.asSequence()
            .map { p: String ->
                runCatching { child.value().toLocalDateTime(p) }
            }
            .filter { r: Result<LocalDateTime> ->
                r.isSuccess
            }
            .mapNotNull { r: Result<LocalDateTime> ->
                r.getOrNull()
            }
            .firstOrNull() ?: throw IllegalStateException("${child.value()} konnte nicht als Zeitstempel geparst werden")
    }
}
