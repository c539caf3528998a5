package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Optionen = die gemeldeten Auswahlmöglichkeiten (Konten) mit Stand [asOf].
 */
@Serializable
@SerialName("openingPut21")
data class OpeningPutOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
) : StrategyOptions
