package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Auswahllisten für die 4-DTE-Strategie. `asOf` gibt an, wie alt die
 * Liste ist.
 */
@Serializable
@SerialName("fourDte")
@JsonClassDiscriminator("strategyId")
data class FourDteOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
) : StrategyOptions
