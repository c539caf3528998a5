/*
 * Serializable options for the SPX iron condor strategy; the three flags default to false when
 * absent from input.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under polymorphic serialization, "spxIronCondor" is the type discriminator value that selects
 * this class.
 */
@Serializable
@SerialName("spxIronCondor")
data class SpxIronCondorOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
    override val ignorePreconditionsAllowed: Boolean = false,
    override val waitForWindowAllowed: Boolean = false,
    val paused: Boolean = false,
) : StrategyOptions, ChecklistGates
