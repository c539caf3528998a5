package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.TradeDB
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/**
 * Aggregate PnL for one trade: its [figures], the [openPositions], and the overall [quality].
 *
 * [lots] is the trade's own PnL lots. [priorCloseDay] is the day of the close used for marking,
 * or null when none applies.
 *
 * [missingFxLots] / [missingPricePositions] list the lots lacking an FX rate and the positions
 * lacking a price.
 */
data class TradePnl(
    val trade: TradeDB,
    val figures: PnlFigures,
    val openPositions: List<OpenPositionView>,
    val quality: PnlQuality,
    val lots: List<PnlLotDB> = emptyList(),
    val priorCloseDay: LocalDate? = null,
    val missingFxLots: Set<Uuid> = emptySet(),
    val missingPricePositions: Set<String> = emptySet(),
)
