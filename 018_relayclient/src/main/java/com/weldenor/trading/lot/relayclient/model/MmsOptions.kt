package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Selectable options for the MMS strategy: the available accounts. */
@Serializable
@SerialName("mms")
data class MmsOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
) : StrategyOptions
