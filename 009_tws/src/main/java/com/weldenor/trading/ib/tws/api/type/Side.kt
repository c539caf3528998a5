/*
 * Maps order sides to the TWS words and reads them back, accepting both BUY/SELL and the BOT/SLD
 * forms.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.IMPOSSIBLE

enum class Side {
    BUY, SELL;

    fun toTwsApi(): String =
        when (this) {
            BUY -> "BUY"
            SELL -> "SELL"
        }

    companion object {
        private fun String?.toSide(): Side =
            when (this) {
                "BUY", "BOT" -> BUY
                "SELL", "SLD" -> SELL
                else -> IMPOSSIBLE("Unbekanntes Kontraktseite $this.")
            }

        fun fromTwsApi(side: String?): Side? = side?.toSide()

        /**
         * Both overloads erase to the same JVM signature, so this one needs its own JVM name. It
         * never returns null.
         */
        @JvmName("fromTwsApiRequired")
        fun fromTwsApi(side: String): Side = side.toSide()
    }
}
