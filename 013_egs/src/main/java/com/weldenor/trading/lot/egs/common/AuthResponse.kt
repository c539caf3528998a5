/*
 * Serializable wrapper whose optional AuthData payload defaults to null when absent.
 */
package com.weldenor.trading.lot.egs.common

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val data: AuthData? = null
)
