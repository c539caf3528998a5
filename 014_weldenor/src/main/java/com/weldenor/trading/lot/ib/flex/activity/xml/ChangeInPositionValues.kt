/*
 * Groups ChangeInPositionValue records into one list held by a data class.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class ChangeInPositionValues(
    val changeInPositionValues: List<ChangeInPositionValue>
)
