/*
 * Wraps one non-null list of HardToBorrowDetail entries, which may be empty.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class HardToBorrowDetails(
    val hardToBorrowDetail: List<HardToBorrowDetail>
)
