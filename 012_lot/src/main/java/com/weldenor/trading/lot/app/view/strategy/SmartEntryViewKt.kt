@file:JvmName("SmartEntryViewKt")

package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotConverter
import javafx.collections.ObservableList
import kotlin.time.Duration

/**
 * Input is trimmed before Duration.parse, so surrounding spaces are accepted; malformed text
 * throws.
 */
internal val DurationConverter: LotConverter<Duration> = object : LotConverter<Duration>() {
    /**
     * Parse a [String] into a [Duration].
     *
     * @param text the string to be converted to a [Duration]
     *
     * @return the [Duration] represented by [text]
     */
    override fun fromString(text: String): Duration = Duration.parse(text.trim())

    /**
     * Execute the conversion of a [Duration].
     *
     * @param value The object to be converted.
     *
     * @return A string representation of [value]
     */
    override fun toString(value: Duration) = value.toString()
}

/**
 * Keeps at most one "error" entry when enabling; disabling removes one occurrence, which is the
 * only one added here.
 */
internal fun ObservableList<String>.toggleError(enabled: Boolean) {
    if (enabled) {
        if (!contains("error")) add("error")
    } else remove("error")
}
