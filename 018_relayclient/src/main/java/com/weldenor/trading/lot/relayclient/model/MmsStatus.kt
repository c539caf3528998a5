package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Live status payload emitted by the MMS strategy.
 *
 * [priceIndex], [longStrike] and [shortStrike] are null until they have been reported.
 */
@Serializable
@SerialName("mms")
data class MmsStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    val spxPrice: Decimal? = null,
    val priceIndex: Double? = null,
    val longStrike: MmsStrikeStatus? = null,
    val shortStrike: MmsStrikeStatus? = null,
) : RemoteStrategyStatus {
    /**
     * Derived rather than a constructor property, so the id is not serialized as a field; the
     * "mms" serial name already identifies the subtype.
     */
    override val strategyId get() = MMS_STRATEGY_ID

    /**
     * Empty companion object, kept so extension members can be declared on MmsStatus.Companion.
     */
    companion object
}
