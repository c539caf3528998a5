/*
 * Models a strategy state transition's outcome as a sealed serializable type; each serial name
 * tags its case in encoded data.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface TransitionResult {
    @Serializable
    @SerialName("applied")
    data class Applied(val status: RemoteStrategyStatus) : TransitionResult

    @Serializable
    @SerialName("alreadyInTargetState")
    data class AlreadyInTargetState(val status: RemoteStrategyStatus) : TransitionResult

    /**
     * Rejected carries no status, and reasonText becomes null when absent from input.
     */
    @Serializable
    @SerialName("rejected")
    data class Rejected(
        val reason: String,
        val reasonText: RemoteText? = null,
    ) : TransitionResult
}
