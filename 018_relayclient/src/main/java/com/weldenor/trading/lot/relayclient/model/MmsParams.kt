/*
 * Holds the serializable settings for the strategy tagged "mms": account, order size, long and
 * short put and call legs, a zone range, a daily start and end time, and price index settings.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * When decoding, a missing maxSignals becomes null and a missing schemaVersion becomes 3, so JSON
 * without those keys still loads.
 */
@Serializable
@SerialName("mms")
@JsonClassDiscriminator("strategyId")
data class MmsParams(
    val accountId: AccountId,
    val transmitToExchange: Boolean,
    val quantity: Int,
    val autoOpenLongs: Boolean,
    val longPut: LongLegParams,
    val longCall: LongLegParams,
    val shortPut: ShortLegParams,
    val shortCall: ShortLegParams,
    val zone: Zone,
    val zoneStart: Decimal,
    val zoneEnd: Decimal,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val maxSignals: Int? = null,
    val priceIndex: PriceIndexParams,
    override val schemaVersion: Int = 3,
) : StrategyParams
