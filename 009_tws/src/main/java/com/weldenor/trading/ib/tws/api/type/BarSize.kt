/*
 * Lists the bar sizes by the exact text TWS uses for each, and maps that text back to an entry.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.IMPOSSIBLE

/**
 * Entry names start with an underscore because Kotlin identifiers cannot begin with a digit.
 */
public enum class BarSize(val twsLiteral: String) {
    _1_secs("1 secs"),
    _5_secs("5 secs"),
    _10_secs("10 secs"),
    _15_secs("15 secs"),
    _30_secs("30 secs"),
    _1_min("1 min"),
    _2_mins("2 mins"),
    _3_mins("3 mins"),
    _5_mins("5 mins"),
    _10_mins("10 mins"),
    _15_mins("15 mins"),
    _20_mins("20 mins"),
    _30_mins("30 mins"),
    _1_hour("1 hour"),
    _2_hours("2 hours"),
    _3_hours("3 hours"),
    _4_hours("4 hours"),
    _8_hours("8 hours"),
    _1_day("1 day"),
    _1_week("1 week"),
    _1_month("1 month"),
    ;

    public companion object {
        /**
         * A null input gives null. Matching is exact and case-sensitive: "1 min" gives _1_min, but
         * "1 mins" matches no entry and goes to IMPOSSIBLE instead of returning null.
         */
        public fun fromTwsApi (str: String?): BarSize? =
            if (str == null) null
            else entries.firstOrNull { it -> it.twsLiteral == str }
                ?: IMPOSSIBLE("Unbekannte Barsize '$str'.")
    }
}
