/*
 * Maps Kotlin Duration to and from its standard string form; nulls pass through, and unparsable
 * text throws from parse.
 */
package com.weldenor.trading.lot.app.javafx.converter

import javafx.util.StringConverter
import kotlin.time.Duration

class DurationStringConverter : StringConverter<Duration>() {
    override fun toString(`object`: Duration?): String? = `object`?.toString()

    override fun fromString(string: String?): Duration? = string?.let { Duration.parse(it) }
}
