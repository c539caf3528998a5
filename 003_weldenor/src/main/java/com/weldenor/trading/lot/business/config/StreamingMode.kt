package com.weldenor.trading.lot.business.config

/**
 * Wie aggressiv die UI kontostandsnahe Werte (und P/L) maskiert, damit die App
 * z.B. auf einem Stream oder einer Bildschirmaufnahme zeigbar bleibt, ohne
 * reale Kontogröße preiszugeben.
 */
enum class StreamingMode {
    /** Alles normal angezeigt. */
    OFF,

    /** Alle Kontostands-/Balance-Werte maskiert (≙ das alte "Streaming-Mode"-Flag). */
    HIDE_BALANCE,

    /** Kontostand **und** jede Gewinn-/Verlust-Darstellung maskiert. */
    HIDE_BALANCE_AND_PNL;

    /**
     * Every mode except OFF masks the balance, since hiding P/L implies hiding the balance too.
     */
    val masksBalance: Boolean get() = this != OFF
    val masksPnl: Boolean get() = this == HIDE_BALANCE_AND_PNL

    /**
     * This wraps around, so from HIDE_BALANCE_AND_PNL it returns OFF.
     */
    fun next(): StreamingMode = entries[(ordinal + 1) % entries.size]

    /**
     * Adding entries.size keeps the dividend non-negative: from OFF, (0 + 3 - 1) % 3 = 2 gives
     * HIDE_BALANCE_AND_PNL.
     */
    fun previous(): StreamingMode = entries[(ordinal + entries.size - 1) % entries.size]

    companion object {
        /**
         * Liest einen im Preference-Store gespeicherten Wert. Der alte boolesche
         * Wert "true" wird auf [HIDE_BALANCE] abgebildet; unbekannte Strings
         * fallen auf [OFF] zurück.
         */
        fun fromPreference(stored: String?): StreamingMode = when (stored) {
            "true" -> HIDE_BALANCE
            else -> entries.firstOrNull { it.name == stored } ?: OFF
        }
    }
}
