package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.pnl.service.period.PERIOD_PNL_PROFILE
import com.weldenor.trading.lot.business.pnl.service.period.periodEngine
import com.weldenor.trading.lot.relayclient.desktop.StatsBackend
import com.weldenor.trading.lot.relayclient.desktop.StatsView
import com.weldenor.trading.lot.relayclient.model.StatsPayload
import com.weldenor.trading.lot.relayclient.model.StatsQuery
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * [StatsBackend] backed by [PnlService] and its [periodEngine].
 *
 * Overview and strategy queries are answered from the period engine's results; a trade
 * query projects the per-trade figures of [PnlService.resultFlow]. All figures are in the
 * current system currency.
 */
class RelayStatsBackend(scope: CoroutineScope) : StatsBackend {

    /**
     * The only accepted profile; validate rejects any other for overview and strategy queries.
     */
    override val calculationProfiles: List<String> = listOf(PERIOD_PNL_PROFILE)
    override val supportsAccountFilter: Boolean = true

    /** Host currency: follows the live system currency; [PnlService.systemCurrency] until first emission. */
    private val currency: StateFlow<String> = PreConfiguration.state
        .map { it.systemCurrency }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, PnlService.systemCurrency())

    /** Period engine shared across every stats query. */
    private val periods = PnlService.periodEngine(scope)

    /**
     * Throws on a calculation profile not in calculationProfiles or on a malformed UUID. A null
     * strategy UUID passes. Trade queries check only the trade UUID, not a profile.
     */
    override fun validate(query: StatsQuery) {
        when (query) {
            is StatsQuery.Overview -> require(query.calculationProfile in calculationProfiles)
            is StatsQuery.Strategy -> {
                require(query.calculationProfile in calculationProfiles)
                // A given strategy UUID must parse.
                query.strategyUuid?.let { Uuid.parse(it) }
            }
            is StatsQuery.Trade -> Unit.also { Uuid.parse(query.tradeUuid) }
        }
    }

    /**
     * A trade missing from byTrade yields null figures and includeOpenEconomics false rather than
     * an error. An archived trade still includes open economics while any lot is open. tradeUuid
     * is re-parsed on every emission, so an unvalidated malformed id fails inside the flow.
     */
    override fun observe(query: StatsQuery): Flow<StatsView> = when (query) {
        is StatsQuery.Overview -> periods.results(query.pnlQuery(), query.period.businessPeriod(), currency)
            .map { it.wire(query) }

        is StatsQuery.Strategy -> periods.results(query.pnlQuery(), query.period.businessPeriod(), currency)
            .map { it.wire(query) }

        is StatsQuery.Trade -> PnlService.resultFlow(query.pnlQuery(), currency).map { result ->
            val trade = result.byTrade[Uuid.parse(query.tradeUuid)]
            // Daily and unrealized figures in the system currency, two decimals on the wire.
            val payload = StatsPayload.Trade(
                dailyPnl = trade?.figures?.daily?.system?.value?.toWireDecimal(2),
                unrealizedPnl = trade?.figures?.unrealized?.system?.value?.toWireDecimal(2),
                isOpen = trade != null &&
                    (trade.trade.getState() != TradeState.ARCHIVED || trade.lots.any { it.isOpen }),
            )
            // Currency comes from the result, so the label matches the figures it was computed in.
            StatsView(
                payload = payload,
                currency = result.currency,
                quality = result.quality.statsWire(),
                asOf = result.timestamp.epochSeconds,
                dataRevision = result.dataRevision,
            )
        }
    }
}
