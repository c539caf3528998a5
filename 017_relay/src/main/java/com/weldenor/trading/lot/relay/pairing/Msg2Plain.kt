/*
 * Serializable record of a signature, host id, server time and granted scopes, with scopes
 * defaulting to READ.
 */
package com.weldenor.trading.lot.relay.pairing

import kotlinx.serialization.Serializable

@Serializable
data class Msg2Plain(
    val sigD: String,
    val hostId: String,
    val grantScopes: List<String> = listOf("READ"), // Permissions
    val serverTime: Long,
)
