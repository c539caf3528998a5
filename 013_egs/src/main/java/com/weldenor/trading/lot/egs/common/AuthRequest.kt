/*
 * Holds an identity and password pair as a kotlinx-serializable value class.
 */
package com.weldenor.trading.lot.egs.common

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val identity: String,
    val password: String
)
