/*
 * Holds one key/value entry, with an optional account ID and currency.
 */
package com.weldenor.trading.lot.business.event

data class AccountValueRow(
    val accountId: String?,
    val key: String,
    val value: String?,
    val currency: String?
)
