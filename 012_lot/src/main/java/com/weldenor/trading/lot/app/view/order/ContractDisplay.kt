package com.weldenor.trading.lot.app.view.order

/**
 * Display data for a contract.
 */
data class ContractDisplay(
    val ticker: String,
    val strike: String = "",
    val right: String = "",
    val expiration: String = ""
)
