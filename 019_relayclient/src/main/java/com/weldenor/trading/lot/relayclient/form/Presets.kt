package com.weldenor.trading.lot.relayclient.form

/**
 * Vorbelegung von Dialogfeldern: der gemerkte Wert gewinnt, sofern er gültig ist,
 * andernfalls ein fester Wert.
 */
object Presets {

    /**
     * Der gemerkte Wert [saved], sonst der feste Wert [fixed]; ist der gewählte Wert nicht
     * [valid], ergibt sich null.
     */
    fun <T> value(saved: T?, fixed: T?, valid: (T) -> Boolean = { true }): T? {
        // A saved but invalid value yields null; it does not fall back to the fixed value.
        if (saved != null) return saved.takeIf(valid)
        if (fixed != null) return fixed.takeIf(valid)
        return null
    }

    /** Das gemerkte Konto, sonst das einzige verfügbare; nur wenn es in [available] enthalten ist. */
    fun <K> account(saved: K?, available: Collection<K>): K? = value(saved, available.singleOrNull()) { it in available }
}
