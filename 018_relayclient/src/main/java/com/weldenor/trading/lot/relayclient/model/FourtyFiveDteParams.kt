/*
 * Declares a serializable StrategyParams variant whose order settings travel as JSON, tagged so a
 * polymorphic decoder can select this type.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The tag value is fourtyFiveDte; input lacking the defaulted fields still decodes, yielding
 * false, null and schemaVersion 1.
 */
@Serializable
@SerialName("fourtyFiveDte")
@JsonClassDiscriminator("strategyId")
data class FourtyFiveDteParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val quantity: Int,
    val ignorePreconditions: Boolean = false,
    val waitForWindow: Boolean = false,
    val expectedContracts: List<String>? = null,
    override val schemaVersion: Int = 1,
) : StrategyParams
