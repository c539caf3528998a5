package com.weldenor.trading.lot.app.view.daytrading

/**
 * Heart rate display time windows.
 */
enum class HeartRateWindow(val minutes: Int, val labelKey: String) {
    /**
     * minutes feeds millis; the label key repeats the minute count as its suffix.
     */
    MINUTE(1, "dayTrading.window.1"),
    TEN_MINUTES(10, "dayTrading.window.10"),
    THIRTY_MINUTES(30, "dayTrading.window.30"),
    HOUR(60, "dayTrading.window.60"),
    TWO_HOURS(120, "dayTrading.window.120"),
    FOUR_HOURS(240, "dayTrading.window.240");

    /** Duration in milliseconds; 60_000 per minute. */
    val millis: Long get() = minutes * 60_000L
}
