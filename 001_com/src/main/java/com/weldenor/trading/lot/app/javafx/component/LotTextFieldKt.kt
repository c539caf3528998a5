@file:JvmName("LotTextFieldKt")

package com.weldenor.trading.lot.app.javafx.component

import com.weldenor.trading.lot.app.i18n.I18n

/**
 * Verarbeitet einen rohen Texteingabe-String in einen getypten Zustand.
 *
 * Blank → convertedValue = null; bei [required] ein Pflichtfeld-Fehler.
 * Konvertierungsfehler → convertedValue = null, Fehlermeldung der Exception.
 * Sonst → Fehler aller [validators]; bei Fehlern bleibt der Wert nur erhalten, wenn [keepValueOnError] true ist.
 */
fun <T> processLotInput(
    text: String,
    converter: LotConverter<T>,
    validators: List<LotValidator<T>>,
    required: Boolean,
    requiredMessage: String? = null,
    keepValueOnError: Boolean = false,
): LotTextFieldState<T> {
    // Blank input never reaches the converter or the validators. An optional blank field produces
    // no errors.
    if (text.isBlank()) {
        val errs = if (required) listOf(requiredMessage ?: defaultRequiredMessage()) else emptyList()
        return LotTextFieldState(
            convertedValue = null,
            fieldErrors    = errs,
        )
    }

    return try {
        val converted = converter.fromString(text)
        // Every validator runs, and each non-null message is kept, so several errors can be
        // reported at once.
        val validationErrors = validators.mapNotNull { it.validate(converted) }
        LotTextFieldState(
            convertedValue = if (validationErrors.isEmpty() || keepValueOnError) converted else null,
            fieldErrors    = validationErrors,
        )
    } catch (e: Exception) {
        LotTextFieldState(
            convertedValue = null,
            fieldErrors    = listOf(e.message ?: "Ungültige Eingabe"),
        )
    }
}

private fun defaultRequiredMessage(): String = validationMessage("validation.required")

/**
 * Normalisiert Dezimalzeichen: Komma → Punkt. Trimmt Whitespace.
 * Wirft [IllegalArgumentException] bei gemischten Trennzeichen (Punkt und Komma zusammen).
 */
fun normalizeDecimal(text: String): String {
    val trimmed = text.trim()
    // Input such as "1.000,5" is rejected rather than guessing the thousands separator. "1,000"
    // passes as "1.000" and means one, not a thousand.
    require(!(trimmed.contains('.') && trimmed.contains(','))) { validationMessage("validation.mixedSeparators") }
    return trimmed.replace(',', '.')
}

fun invalidNumber(): Nothing = throw IllegalArgumentException(validationMessage("validation.notANumber"))
fun invalidInteger(): Nothing = throw IllegalArgumentException(validationMessage("validation.notAnInteger"))

private fun validationMessage(key: String): String = I18n.string(LotTextField::class.java, "component", key)
