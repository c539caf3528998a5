package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 4-DTE-Optionspaket vom Controller; [asOf] ist der Stand der gelieferten Daten.
 */
@Serializable
@SerialName("fourDte")
data class FourDteOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
    override val ignorePreconditionsAllowed: Boolean = false,
    override val waitForWindowAllowed: Boolean = false,
) : StrategyOptions, ChecklistGates
