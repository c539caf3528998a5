package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

// Optionen für die UI-Auswahl; Parameter, deren Konto nicht (mehr) in den Optionen
// steht, werden bei der Validierung abgelehnt.

@Serializable
@SerialName("equityGrowthSystem")
@JsonClassDiscriminator("strategyId")
data class EquityGrowthSystemOptions(
    val accounts: List<AccountRef>,
    /** Vorbelegung für `capital`; null = keine. */
    val defaultCapital: Decimal? = null,
    /** Obergrenze für `capital` (Sanity-Grenze); null = keine Grenze. */
    val maxCapital: Decimal? = null,
    override val asOf: Instant,
) : StrategyOptions
