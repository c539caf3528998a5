package com.weldenor.trading.lot.relayclient.form

import com.weldenor.trading.lot.relayclient.model.AccountId
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.ValidationError
import com.weldenor.trading.lot.relayclient.model.egsCapitalFromScaleFactor
import kotlinx.datetime.LocalTime

/**
 * Typisierter Lesezugriff auf einen rohen Formularsatz [values]: Lesefehler werden in
 * [errors] gesammelt, der gelesene Wert ist dann null.
 */
internal class FormReader(private val values: Map<String, String>) {
    /**
     * Errors accumulate across calls, so one reader collects every field fault in a single pass.
     */
    val errors = mutableListOf<ValidationError>()

    /** Der rohe Eintrag des Feldes, gestutzt ([String.trim]), `""` ohne Belegung. */
    fun raw(field: String): String = (values[field] ?: "").trim()

    /** Der rohe Eintrag, Komma durch Punkt ersetzt. */
    private fun number(field: String): String = raw(field).replace(',', '.')

    /** Erfasst einen Lesefehler und liefert immer null. */
    private fun fail(field: String, text: RemoteText): Nothing? {
        // Returning null lets every reader end with an elvis fallback to this call.
        errors.add(ValidationError(field = field, message = text.de, messageText = text))
        return null
    }

    /** Schalterfeld: wahr genau bei [FormFields.CHECKED]. */
    fun flag(field: String): Boolean = values[field] == FormFields.CHECKED

    /** Pflichtfeld — leeres Feld ist ein Fehler. */
    fun account(): AccountId? = raw(FormFields.ACCOUNT_ID).takeIf { it.isNotEmpty() }
        ?.let(::AccountId)
        ?: fail(FormFields.ACCOUNT_ID, SELECT_ACCOUNT)

    /** Auswahlfeld: [resolve] bildet den rohen Eintrag ab, null wird als [missing] erfasst. */
    fun <T> choice(
        field: String,
        missing: RemoteText,
        resolve: (String) -> T?,
    ): T? = resolve(raw(field)) ?: fail(field, missing)

    /**
     * No comma handling here: "1,5" and "1.5" both fail, and an empty field reports an invalid
     * integer rather than a required field.
     */
    fun int(field: String): Int? = raw(field).toIntOrNull() ?: fail(field, INVALID_INTEGER)

    /**
     * NaN and infinity parse as doubles, so they are rejected explicitly; "2,5" becomes 2.5.
     */
    fun dbl(field: String): Double? = number(field).toDoubleOrNull()
        ?.takeIf { it.isFinite() }
        ?: fail(field, INVALID_NUMBER)

    /** Dezimalfeld: leer ist ein Fehler, sonst als [Decimal] geparst. */
    fun dec(field: String): Decimal? {
        val raw = number(field)
        // An empty field gets the required message, not the number message.
        if (raw.isEmpty()) return fail(field, REQUIRED)
        return try {
            Decimal(raw)
        } catch (_: IllegalArgumentException) {
            fail(field, RemoteText("Keine gültige Zahl: '$raw'", "Not a valid number: '$raw'"))
        }
    }

    /**
     * An empty or malformed entry such as "9:5" fails; "09:05" parses.
     */
    fun time(field: String): LocalTime? = try {
        LocalTime.parse(raw(field))
    } catch (_: IllegalArgumentException) {
        fail(field, INVALID_TIME)
    }

    /**
     * Kapital aus dem Skalierungsfaktor in [inputField] relativ zu [baseCapital];
     * Fehler werden unter [wireField] erfasst.
     */
    fun scaledCapital(inputField: String, wireField: String, baseCapital: Double): Decimal? {
        // Reads the factor from the input field but reports under the wire field the server knows.
        val raw = number(inputField)
        if (raw.isEmpty()) return fail(wireField, REQUIRED)
        // Checked before conversion so non-finite factors never reach the capital calculation.
        if (raw.toDoubleOrNull()?.isFinite() != true) return fail(wireField, INVALID_NUMBER)
        return try {
            egsCapitalFromScaleFactor(raw.toDouble(), baseCapital)
        } catch (_: IllegalArgumentException) {
            fail(wireField, INVALID_NUMBER)
        }
    }
}
