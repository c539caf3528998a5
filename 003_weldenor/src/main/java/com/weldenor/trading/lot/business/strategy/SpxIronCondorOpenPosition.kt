package com.weldenor.trading.lot.business.strategy

import kotlinx.serialization.Serializable

/** An opened SPX iron condor position. */
@Serializable
data class SpxIronCondorOpenPosition(
    val date: String,
    val account: String,
    val contracts: Int,
    val shortPut: String,
    val longPut: String,
    val shortCall: String,
    val longCall: String,
    val spot1030: Double?,
    val deltaPut: Double?,
    val deltaCall: Double?,
    val midAtEntry: Double,
    val fillCredit: Double,
    val fillTime: String,
    val stopLevel: Double,
    val signalNetRank: Double? = null,
    val signalHhiRank: Double? = null,
    val tradeUuid: String? = null,
    val maxAdverseCloseCost: Double? = null,
    val stopOrderRef: String? = null,
) {
    /** Mid price at entry minus the actual fill credit. */
    val slippageVsMid: Double get() = midAtEntry - fillCredit
}
