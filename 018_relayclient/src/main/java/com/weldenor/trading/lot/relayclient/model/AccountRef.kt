/*
 * Pairs an account identifier with a display label as one serializable value.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountRef(val id: AccountId, val label: String)
