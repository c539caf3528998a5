/*
 * A JavaFX converter for integer fields whose parsing falls back to zero instead of throwing.
 */
package com.weldenor.trading.lot.app.javafx.converter

import com.weldenor.trading.lot.app.javafx.dsl.Form
import javafx.util.StringConverter

class NumberNoGroupConverter(
    val form: Form?,
) : StringConverter<Number>() {
    override fun toString(value: Number?): String = value?.toString() ?: ""

    /**
     * Null, empty and non-integer text all give 0; for example, "12.5" gives 0.
     */
    override fun fromString(text: String?): Number = try {
        text?.ifEmpty { "0" }?.toInt() ?: 0
    } catch (e: NumberFormatException) {
        0
    }
}
