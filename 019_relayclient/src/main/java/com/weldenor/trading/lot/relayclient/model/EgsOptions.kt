package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Параметры стратегии `equityGrowthSystem`; тип различается по полю `strategyId`. */
@Serializable
@SerialName("equityGrowthSystem")
@JsonClassDiscriminator("strategyId")
public data class EgsOptions(
    public val accounts: List<AccountRef>,
    public val defaultCapital: Decimal? = null,
    public val maxCapital: Decimal? = null,
    public val musterdepot: List<EgsMusterdepotRow>? = null,
    public val musterdepotBaseCapital: Decimal? = null,
    public val musterdepotError: RemoteText? = null,
    public val scaleBaseCapital: Decimal? = null,
    public val sourceSelectable: Boolean = false,
    override val asOf: Instant,
) : StrategyOptions
