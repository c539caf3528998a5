/*
 * Wraps a list of OpenDividendAccrual records in one immutable value, compared by its list
 * contents.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class OpenDividendAccruals(
    val openDividendAccrual: List<OpenDividendAccrual>,
)
