package com.weldenor.trading.lot.business.account

/** Account number, display name and base currency of one account. */
data class AccountInfo(
    val accountNbr: String,
    val name: String,
    val baseCurrency: String,
)
