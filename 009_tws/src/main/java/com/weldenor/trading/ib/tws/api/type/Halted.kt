/*
 * Maps the numeric value of a generic tick to a halt state, with -1 through 2 as the known codes.
 */
package com.weldenor.trading.ib.tws.api.type

import com.weldenor.trading.common.IMPOSSIBLE
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand

enum class Halted(val value: Int) {
    NOT_AVAILABLE(-1),
    NOT_HALTED(0),
    GENERAL_HALT(1),
    VOLATILITY_HALT(2);

    companion object {
        /**
         * A missing tick or a missing value gives null. Any other unmatched non-null value is
         * passed to IMPOSSIBLE, and null is returned if that call comes back.
         */
        fun fromGenericTick(tickGeneric: MktDataSnapshotCommand.TickGeneric?): Halted? {
            val value = tickGeneric?.value
            return when (value) {
                XBigNum.MINUS_ONE -> Halted.NOT_AVAILABLE
                XBigNum.ZERO -> Halted.NOT_HALTED
                XBigNum.ONE -> Halted.GENERAL_HALT
                XBigNum.TWO -> Halted.VOLATILITY_HALT
                else -> {
                    if (value != null) IMPOSSIBLE("Unbekannter Halted tick type ${value}")
                    return null
                }
            }
        }
    }
}
