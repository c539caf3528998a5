package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Auswahllisten der 45-DTE-Strategie.
 */
@Serializable
@SerialName("fourtyFiveDte")
data class FourtyFiveDteOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
    override val ignorePreconditionsAllowed: Boolean = false,
    override val waitForWindowAllowed: Boolean = false,
) : StrategyOptions, ChecklistGates
