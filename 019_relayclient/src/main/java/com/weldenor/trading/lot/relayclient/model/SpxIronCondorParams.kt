/*
 * Carries the parameters for one StrategyParams variant as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In polymorphic JSON, this variant is tagged with strategyId "spxIronCondor". Fields that have
 * defaults may be left out of the input when decoding.
 */
@Serializable
@SerialName("spxIronCondor")
@JsonClassDiscriminator("strategyId")
data class SpxIronCondorParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val quantity: Int,
    val manualRelease: Boolean = false,
    val ignorePreconditions: Boolean = false,
    val waitForWindow: Boolean = false,
    val expectedContracts: List<String>? = null,
    override val schemaVersion: Int = 1,
) : StrategyParams
