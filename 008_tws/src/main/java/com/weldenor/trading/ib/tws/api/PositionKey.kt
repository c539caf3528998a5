/*
 * Value-equal key for one position, built from its account and conId.
 */
package com.weldenor.trading.ib.tws.api

data class PositionKey(
    val account: String,
    val conId: Int,
)
