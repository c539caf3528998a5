/*
 * Holds one parsed status reply; only timestamp and status are required, others default null.
 */
package com.weldenor.trading.lot.ib.flex.state

data class FlexStatusResponse(
    val timestamp: String,
    val status: String,
    val referenceCode: String? = null,
    val url: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
)
