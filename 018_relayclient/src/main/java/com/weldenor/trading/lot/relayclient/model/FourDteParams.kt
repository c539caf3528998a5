/*
 * Carries the serializable settings for one strategy run: account, quantity, transmit flag,
 * optional checks and a schema version.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When encoded as StrategyParams, "fourDte" identifies this type; fields left out of input take
 * their defaults.
 */
@Serializable
@SerialName("fourDte")
data class FourDteParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val quantity: Int,
    val ignorePreconditions: Boolean = false,
    val waitForWindow: Boolean = false,
    val expectedContract: String? = null,
    override val schemaVersion: Int = 1,
) : StrategyParams
