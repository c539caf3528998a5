/*
 * Wraps a list of OpenPosition records in one immutable value, compared by its list contents.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class OpenPositions(
    val openPositions: List<OpenPosition>,
)
