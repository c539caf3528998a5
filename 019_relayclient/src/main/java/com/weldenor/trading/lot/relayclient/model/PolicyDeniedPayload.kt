/*
 * Serializable denial payload holding a required message and an optional text that defaults to
 * null.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class PolicyDeniedPayload(val message: String, val messageText: RemoteText? = null)
