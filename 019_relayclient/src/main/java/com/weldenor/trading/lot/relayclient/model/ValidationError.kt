/*
 * Serializable validation failure for one field; absent code decodes as INVALID, messageText as
 * null.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class ValidationError(
    val field: String,
    val message: String,
    val code: ValidationCode = ValidationCode.INVALID,
    val messageText: RemoteText? = null,
)
