package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Options for the opening IWM put strategy.
 *
 * Serialized under the name `openingPutIWM`, with `strategyId` as the class discriminator.
 */
@Serializable
@SerialName("openingPutIWM")
@JsonClassDiscriminator("strategyId")
data class OpeningPutIWMOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
    /** Defaults to false. */
    override val ignorePreconditionsAllowed: Boolean = false,
    /** Defaults to false. */
    override val waitForWindowAllowed: Boolean = false,
) : StrategyOptions, ChecklistGates
