/*
 * Like the non-null timestamp parser, but empty text yields null. Non-empty text that fits none of
 * the four patterns still throws.
 */
package com.weldenor.trading.lot.common.stax

import com.weldenor.trading.common.toLocalDateTime
import kotlinx.datetime.LocalDateTime

class LocalDateTimeOrNullHandler(override val child: Handler<String>) : DecoratingHandler<LocalDateTime?, String> {
    /**
     * Only times written without colons are accepted, as six digits after a semicolon or space.
     */
    private val patterns = arrayOf("yyyy-MM-dd;HHmmss", "yyyy-MM-dd HHmmss", "yyyyMMdd;HHmmss", "yyyyMMdd HHmmss")

    override val value: () -> LocalDateTime? = {
        if (child.value().isNotEmpty()) {
            patterns.asSequence()
                .map { p: String ->
                    runCatching {
                        child.value().toLocalDateTime(p)
                    }
                }
                .filter(Result<LocalDateTime>::isSuccess)
                .mapNotNull(Result<LocalDateTime>::getOrNull)
                .firstOrNull() ?: throw IllegalStateException("${child.value()} konnte nicht als Zeitstemplel geparst werden")
        } else {
            null
        }
    }
}
