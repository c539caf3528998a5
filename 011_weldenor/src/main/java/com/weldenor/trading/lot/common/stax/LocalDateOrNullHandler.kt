/*
 * Reads a LocalDate from a wrapped string handler's text: empty text gives null, and text matching
 * neither pattern throws.
 */
package com.weldenor.trading.lot.common.stax

import com.weldenor.trading.common.toLocalDate
import kotlinx.datetime.LocalDate

class LocalDateOrNullHandler(override val child: Handler<String>) : DecoratingHandler<LocalDate?, String> {
    val patterns: Array<String> = arrayOf("yyyy-MM-dd", "yyyyMMdd")

    override val value: () -> LocalDate? = {
        if (child.value().isNotEmpty()) {
            // Patterns are tried lazily in order and the first success wins, so eight digits
            // without dashes fail the first pattern and parse with the second.
            patterns.asSequence()
                .map { p: String ->
                    runCatching { child.value().toLocalDate(p) }
                }
                .filter(Result<LocalDate>::isSuccess)
                .mapNotNull(Result<LocalDate>::getOrNull)
                .firstOrNull()
                ?: throw IllegalStateException("${child.value()} konnte nicht als Datum geparst werden")
        } else {
            null
        }
    }
}
