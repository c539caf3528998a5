/*
 * Groups a list of FxPosition records with a separate list of FxLots groups.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class FxPositions(

    val fxPositions: List<FxPosition>,
    val fxLots: List<FxLots>,
)
