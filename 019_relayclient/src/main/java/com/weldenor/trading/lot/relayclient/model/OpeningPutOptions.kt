/*
 * Holds one strategy's options as a serializable value: account references, an as-of instant, and
 * two checklist gate flags that default to false when omitted.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * In polymorphic serialization, openingPut21 is the type name that identifies this class.
 */
@Serializable
@SerialName("openingPut21")
@JsonClassDiscriminator("strategyId")
data class OpeningPutOptions(
    val accounts: List<AccountRef>,
    override val asOf: Instant,
    override val ignorePreconditionsAllowed: Boolean = false,
    override val waitForWindowAllowed: Boolean = false,
) : StrategyOptions, ChecklistGates
