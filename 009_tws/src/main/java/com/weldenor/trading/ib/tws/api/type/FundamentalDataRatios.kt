/*
 * Parses a semicolon-separated key=value string into a record. Three keys become numeric fields,
 * and every other pair stays as text in map.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum

data class FundamentalDataRatios(
    val highestPrice: XBigNum?,
    val lowestPrice: XBigNum?,
    val marketCapitalization: XBigNum?,
    val map: Map<String, String>,
) {
    companion object {
        /**
         * Example: "NHIG=12.5;MKTCAP=100;X=9;" gives highestPrice 12.5, lowestPrice null,
         * marketCapitalization 100 and map {X=9}. A pair without "=" throws
         * IndexOutOfBoundsException, text after a second "=" is dropped, and a repeated key keeps
         * its last value.
         */
        fun parse(tickValue: String): FundamentalDataRatios {
            val map = tickValue
                .split(";")
                .filterNot(String::isBlank)
                .map { it.split("=") }
                .associate { it[0] to it[1] }
                .toMutableMap()

            val highestPrice = map.remove("NHIG")?.toXBigNum()
            val lowestPrice = map.remove("NLOW")?.toXBigNum()
            val marketCapitalization = map.remove("MKTCAP")?.toXBigNum()

            return FundamentalDataRatios(
                highestPrice = highestPrice,
                lowestPrice = lowestPrice,
                marketCapitalization = marketCapitalization,
                map = map,
            )
        }
    }
}
