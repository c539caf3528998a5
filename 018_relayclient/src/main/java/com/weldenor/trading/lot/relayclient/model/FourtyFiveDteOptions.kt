/*
 * Holds strategy options naming the target accounts and the asOf instant that StrategyOptions
 * requires, serializable with kotlinx.serialization.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In polymorphic JSON, "fourtyFiveDte" identifies this type, with the discriminator key requested
 * as "strategyId".
 */
@Serializable
@SerialName("fourtyFiveDte")
@JsonClassDiscriminator("strategyId")
data class FourtyFiveDteOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
) : StrategyOptions
