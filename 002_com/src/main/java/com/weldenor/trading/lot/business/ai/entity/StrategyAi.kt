/*
 * Serializable strategy record holding a string uuid, bezeichnung and archiviert flag.
 */
package com.weldenor.trading.lot.business.ai.entity

import kotlinx.serialization.Serializable

@Serializable
data class StrategyAi(
    val uuid: String,
    val bezeichnung: String,
    val archiviert: Boolean,
)
