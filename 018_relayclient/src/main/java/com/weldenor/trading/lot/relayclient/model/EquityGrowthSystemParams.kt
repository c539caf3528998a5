/*
 * Holds the settings for one strategy as a serializable StrategyParams value.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In polymorphic JSON this is tagged "equityGrowthSystem"; absent fields decode to their defaults
 * (TWS, no actions, version 1).
 */
@Serializable
@SerialName("equityGrowthSystem")
@JsonClassDiscriminator("strategyId")
data class EgsParams(
    val accountId: AccountId,
    val capital: Decimal,
    val transmitToExchange: Boolean,
    val source: EgsSource = EgsSource.TWS,
    val selectedActionIds: List<String> = emptyList(),
    override val schemaVersion: Int = 1,
) : StrategyParams
