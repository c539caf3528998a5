/*
 * Converts TimeInForce values to and from TWS strings. The date string is present only for GTD, so
 * fromIb needs both the code and the optional date. IbTifFOK and IbTifOPG are matched and produced
 * alongside the common constants.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.api.toTwsString

val TimeInForce.ibValue: String
    get() = when (this) {
        TimeInForce.DAY -> "DAY"
        TimeInForce.GTC -> "GTC"
        is TimeInForce.GTD -> "GTD"
        TimeInForce.IOC -> "IOC"
        IbTifFOK -> "FOK"
        IbTifOPG -> "OPG"
        is TimeInForce.Custom -> error("Custom TimeInForce muss ibValue selbst definieren")
    }

/**
 * Every variant other than GTD yields null.
 */
val TimeInForce.ibGoodTillDate: String?
    get() = if (this is TimeInForce.GTD) {
        until.toTwsString()
    } else null

fun TimeInForce.Companion.fromIb(
    ibTif: String,
    ibGoodTillDate: String?
): TimeInForce {
    // Matching ignores case, so "gtc" gives GTC. Any other code throws IllegalStateException with
    // both inputs in the message.
    return when (ibTif.uppercase()) {
        "DAY" -> TimeInForce.DAY
        "GTC" -> TimeInForce.GTC
        "FOK" -> IbTifFOK
        "IOC" -> TimeInForce.IOC
        "OPG" -> IbTifOPG
        "GTD" -> {
            // A null or blank date throws IllegalArgumentException. Otherwise fromTwsToInstant
            // parses the date.
            require(!ibGoodTillDate.isNullOrBlank()) { "goodTillDate required for GTD" }
            TimeInForce.GTD(ibGoodTillDate.fromTwsToInstant())
        }
        else -> error("Unknown TIF: $ibTif ($ibGoodTillDate)")
    }
}
