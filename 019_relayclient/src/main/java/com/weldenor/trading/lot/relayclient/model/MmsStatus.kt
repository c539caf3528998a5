package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Status payload for the MMS strategy. Adds the SPX price, a price index,
 * and the long/short strikes to the universal shape.
 */
@Serializable
@SerialName("mms")
@JsonClassDiscriminator("strategyId")
data class MmsStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    val spxPrice: Decimal? = null,
    val priceIndex: Double? = null,
    val longStrike: MmsStrikeStatus? = null,
    val shortStrike: MmsStrikeStatus? = null,
) : RemoteStrategyStatus {
    /**
     * Computed rather than a constructor property, so it is never a JSON field of its own; the
     * "mms" serial name under the strategyId discriminator carries the same identity on the wire.
     */
    override val strategyId get() = MMS_STRATEGY_ID
}
