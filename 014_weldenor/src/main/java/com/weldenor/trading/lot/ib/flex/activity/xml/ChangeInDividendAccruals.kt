/*
 * Groups ChangeInDividendAccrual entries into one list held by a data class.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class ChangeInDividendAccruals(
    val changeInDividendAccrual: List<ChangeInDividendAccrual>
)
