/*
 * Pairs a numeric error code with its message text.
 */
package com.weldenor.trading.ib.tws.order

data class CheckError(
    val code: Int,
    val message: String,
)
