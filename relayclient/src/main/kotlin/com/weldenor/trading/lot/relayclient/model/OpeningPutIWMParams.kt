package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Parameter der Opening-Put-Strategie auf IWM. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@SerialName("openingPutIWM")
@JsonClassDiscriminator("strategyId")
data class OpeningPutIWMParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val quantity: Int,
    val ignorePreconditions: Boolean = false,
    val waitForWindow: Boolean = false,
    val expectedContracts: List<String>? = null,
    override val schemaVersion: Int = 1,
) : StrategyParams
