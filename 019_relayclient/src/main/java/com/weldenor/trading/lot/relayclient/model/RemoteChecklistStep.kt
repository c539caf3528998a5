/*
 * Holds one serializable checklist step: a required label, a check state, and optional message and
 * text fields.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * When decoding, omitted fields take their defaults: the state becomes UNCHECKED and the rest
 * become null.
 */
@Serializable
data class RemoteChecklistStep(
    val label: String,
    val state: RemoteStepState = RemoteStepState.UNCHECKED,
    val message: String? = null,
    val labelText: RemoteText? = null,
    val messageText: RemoteText? = null,
)
