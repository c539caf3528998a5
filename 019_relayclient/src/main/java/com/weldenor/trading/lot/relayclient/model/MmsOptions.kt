package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * MMS-Optionen (`strategyId="mms"`). Konten + `maxQuantity`.
 */
@Serializable
@SerialName("mms")
@JsonClassDiscriminator("strategyId")
data class MmsOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
    /** Obergrenze der Anzahl; fehlt ⇒ keine. */
    val maxQuantity: Int? = null,
) : StrategyOptions
