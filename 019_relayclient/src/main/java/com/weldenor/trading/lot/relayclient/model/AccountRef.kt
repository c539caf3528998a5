/*
 * Serializable pairing of an account id with its display label.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountRef(val id: AccountId, val label: String)
