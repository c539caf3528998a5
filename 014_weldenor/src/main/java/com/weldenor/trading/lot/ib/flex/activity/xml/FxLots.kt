/*
 * Holds a read-only list of FxLot values as one data-class group.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FxLots(

    val fxLots: List<FxLot>,
)
