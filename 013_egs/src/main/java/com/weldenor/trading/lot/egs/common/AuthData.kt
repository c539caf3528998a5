/*
 * Maps the JSON field access_token onto accessToken when encoding or decoding.
 */
package com.weldenor.trading.lot.egs.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthData(
    @SerialName("access_token")
    val accessToken: String,
)
