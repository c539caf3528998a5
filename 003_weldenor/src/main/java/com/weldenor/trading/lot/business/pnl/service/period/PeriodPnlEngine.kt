package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.PnlLotsChangedEvent
import com.weldenor.trading.lot.business.event.PriceSnapshotsChangedEvent
import com.weldenor.trading.lot.business.event.StrategyCreated
import com.weldenor.trading.lot.business.event.StrategyDeletedEvent
import com.weldenor.trading.lot.business.event.StrategyUpdatedEvent
import com.weldenor.trading.lot.business.event.TradeCreatedEvent
import com.weldenor.trading.lot.business.event.TradeDeletedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.common.event.Event
import kotlinx.coroutines.CoroutineScope

/**
 * Kennung des Profils, mit dem die Perioden-P&L berechnet wird.
 */
internal const val PERIOD_PNL_PROFILE = "calendar-mtm-v1"

/**
 * Ob ein Ereignis die Perioden-P&L ungültig macht: Änderungen an Lots, Trades,
 * Ausführungen, Umrechnungskursen, Kurs-Snapshots und Strategien.
 */
internal fun invalidatesPeriodPnl(event: Event): Boolean = when (event) {
    is PnlLotsChangedEvent,
    is TradeCreatedEvent, is TradeUpdatedEvent, is TradeDeletedEvent,
    is ExecutionCreated, is ExecutionUpdatedEvent, is ExecutionDeletedEvent,
    is ConversionRateCreatedEvent, is ConversionRateUpdatedEvent,
    is PriceSnapshotsChangedEvent,
    is StrategyCreated, is StrategyUpdatedEvent, is StrategyDeletedEvent,
        -> true
    else -> false
}

/**
 * Erzeugt eine Perioden-Engine im angegebenen Scope auf dem Buch dieses Dienstes.
 */
internal fun PnlService.periodEngine(scope: CoroutineScope) = PeriodPnlEngine(scope, book)
