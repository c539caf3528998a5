@file:JvmName("GetHistogramCommandKt")

package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum

/**
 * Diese Operation erzeugt die Differenz der Volumen von [this]-Map und [other]-Map. Wenn Volume in irgendeinem Moment negativ ist,
 * wird bei aktivierten Assertions ein Fehler geworfen.
 */
internal operator fun Map<XBigNum, Int>.minus(other: Map<XBigNum, Int>): Map<XBigNum, Int> {
    // Copying first leaves the receiver unchanged.
    val mutableMap = this.toMutableMap()
    for (otherEntry in other) {
        // Every key of other must already exist in this map, otherwise the !! throws a
        // NullPointerException.
        mutableMap[otherEntry.key] = mutableMap[otherEntry.key]!! - otherEntry.value
    }
    // Negative volumes are only reported when assertions are enabled; otherwise they are returned
    // as is.
    for (mutableMapEntry in mutableMap) {
        assert(mutableMap[mutableMapEntry.key]!! >= 0) { "Volume kann nicht negativ sein." }
    }
    return mutableMap
}
