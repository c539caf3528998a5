package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parameters of the opening put strategy. */
@Serializable
@SerialName("openingPut21")
data class OpeningPutParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val quantity: Int,
    val ignorePreconditions: Boolean = false,
    val waitForWindow: Boolean = false,
    val expectedContract: String? = null,
    override val schemaVersion: Int = 1,
) : StrategyParams
