/*
 * Maps numeric release-time codes to enum entries.
 */
package com.weldenor.trading.earningswhispers

enum class ReleaseTime(val code: Int) {
    BEFORE_MARKET(1),
    DURING_MARKET(2),
    AFTER_MARKET(3),
    UNKNOWN(0);

    companion object {
        /**
         * Null or unmatched codes, such as 7, yield UNKNOWN.
         */
        fun fromCode(code: Int?): ReleaseTime = entries.find { it.code == code } ?: UNKNOWN
    }
}
