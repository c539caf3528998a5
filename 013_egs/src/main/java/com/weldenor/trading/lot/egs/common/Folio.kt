/*
 * Holds a serializable snapshot of positions and orders keyed by string, a last-close date, an
 * up-to-date flag and optional ib connection settings.
 */
package com.weldenor.trading.lot.egs.common

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only lastclose and uptodate lack defaults, so decoding fails when either is missing; the ib
 * fields use snake_case keys.
 */
@Serializable
data class Folio(
    @SerialName("ib_sync")
    val ibSync: Boolean = false,
    @SerialName("ib_account")
    val ibAccount: String? = null,
    @SerialName("ib_ip")
    val ibIp: String? = null,
    @SerialName("ib_port")
    val ibPort: Int? = null,
    val lastclose: LocalDate,
    val positions: Map<String, Position> = emptyMap(),
    val orders: Map<String, Order> = emptyMap(),
    val uptodate: Boolean
)
