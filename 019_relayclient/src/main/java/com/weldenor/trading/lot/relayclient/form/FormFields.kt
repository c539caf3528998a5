package com.weldenor.trading.lot.relayclient.form

/**
 * Schlüssel der Felder im rohen Zeichenketten-Satz eines Formulars.
 *
 * Eine Wahrheitswahl trägt die Konstanten [CHECKED] / [UNCHECKED] – so liest [FormReader.flag]
 * sie aus dem Satz.
 */
object FormFields {
    /**
     * These keys must match the keys used when the raw form map is filled, or FormReader finds
     * nothing and reports the field as empty.
     */
    const val ACCOUNT_ID = "accountId"
    const val QUANTITY = "quantity"
    const val TRANSMIT_TO_EXCHANGE = "transmitToExchange"

    const val MAX_SIGNALS = "maxSignals"
    const val AUTO_OPEN_LONGS = "autoOpenLongs"
    const val ZONE = "zone"
    const val ZONE_START = "zoneStart"
    const val ZONE_END = "zoneEnd"
    const val START_TIME = "startTime"
    const val END_TIME = "endTime"
    const val IGNORE_PRECONDITIONS = "ignorePreconditions"
    const val WAIT_FOR_WINDOW = "waitForWindow"

    const val TARGET_MARKET_VALUE = "targetMarketValue"
    const val TOP_N = "topN"
    const val SCALE_FACTOR = "scaleFactor"
    const val CAPITAL = "capital"

    const val SOURCE = "source"

    const val MANUAL_RELEASE = "manualRelease"

    /** Genau diese Kette eines Schalters steckt im aktiven Wert, alles andere ist ein Aus. */
    const val CHECKED = "true"
    /**
     * Any other stored string, including "TRUE", "1" or a missing key, reads as false in
     * FormReader.flag.
     */
    const val UNCHECKED = "false"
}
