package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.common.contract.PriceBasis.CLOSE
import com.weldenor.trading.common.contract.PriceBasis.LAST
import com.weldenor.trading.common.contract.PriceBasis.MARK
import com.weldenor.trading.common.contract.PriceBasis.MID
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.MarketDataType.DELAYED
import com.weldenor.trading.ib.tws.api.type.MarketDataType.DELAYED_FROZEN
import com.weldenor.trading.ib.tws.api.type.MarketDataType.FROZEN
import com.weldenor.trading.ib.tws.api.type.MarketDataType.LIVE
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Wertet den TWS-Tick-Strom eines Market-Data-Abonnements aus und gibt bei jedem neuen, relevanten
 * Tick den besten verfuegbaren Preis nach der konfigurierten [PriceBasis]-Prioritaet zurueck.
 */
object PriceTicks {

    // ==================== MID-ABLEHNUNGSGRENZEN ====================
    //
    // Ein Mittelkurs (MID) wird nur ausgewiesen, wenn der Spread absolut oder relativ
    // zum Mittelkurs klein genug ist.

    /** Maximaler Spread relativ zum Mittelkurs, bis zu dem MID noch als plausibel gilt. */
    val MID_MAX_RELATIVE_SPREAD = XBigNum("0.2")

    /** Maximaler absoluter Spread, bis zu dem MID in jedem Fall als plausibel gilt. */
    val MID_MAX_ABSOLUTE_SPREAD = XBigNum("0.10")

    /** Mittelkurs aus Bid und Ask, oder null, wenn eine Seite fehlt, der Markt gekreuzt oder der Spread zu gross ist. */
    fun midOrNull(bid: XBigNum?, ask: XBigNum?): XBigNum? {
        // Equal bid and ask give a zero spread and are accepted; only a crossed market (ask below
        // bid) is rejected.
        if (bid == null || ask == null || ask < bid) return null
        val spread = ask - bid
        val mid = (bid + ask) / 2
        // Either cap is enough. With bid 9.90 and ask 10.10, the spread is 0.20 and the mid is
        // 10.00; the relative cap of 2.00 accepts it. With bid 0.50 and ask 0.80, the spread is
        // 0.30, above 0.10, and the mid 0.65 gives a cap of 0.13, so the result is null.
        val plausibilitCap = spread <= MID_MAX_ABSOLUTE_SPREAD
                || spread <= mid * MID_MAX_RELATIVE_SPREAD

        return if (plausibilitCap) mid else null
    }

    /**
     * Bildet aus einem Abonnementsstrom ([ticks]) einen Strom bewerteter Preise ([MarketPrice]).
     *
     * Die Preise werden in der Reihenfolge von [priority] gewaehlt; CLOSE darf dort nicht stehen und
     * dient nur bei eingefrorenen Marktdaten als letzter Ausweg. Alle Kurse werden durch
     * [priceMagnifier] (mindestens 1) geteilt.
     */
    fun valuation(
        ticks: Flow<TwsResponse>,
        priority: List<PriceBasis>,
        priceMagnifier: Int,
        minTick: XBigNum?,
        effectiveMarketDataType: suspend (reported: MarketDataType?) -> MarketDataType,
        clock: () -> Instant = { now() },
    ): Flow<MarketPrice> {
        // This fails at call time with IllegalArgumentException, before any tick is collected.
        require(PriceBasis.CLOSE !in priority) { "CLOSE ist immer der letzte Ausweg und steht nicht in der Priorität" }
        // A magnifier of zero or below is treated as 1, so the division never fails.
        val magnifier = priceMagnifier.coerceAtLeast(1)
        // These variables belong to one valuation call, not to one collection, so every collector
        // of the returned flow reads and writes the same state and starts from whatever earlier
        // collections left behind.
        var reported: MarketDataType? = null
        var last: XBigNum? = null
        var lastTimestamp: Instant? = null
        var mark: XBigNum? = null
        var bid: XBigNum? = null
        var ask: XBigNum? = null
        var close: XBigNum? = null

        return object : Flow<MarketPrice> {
            override suspend fun collect(collector: FlowCollector<MarketPrice>) {
                ticks.collect { event ->
                    when (event) {
                        is MarketDataTypeResponse -> reported = event.marketDataType
                        is TickStringResponse -> when (event.tickType) {
                            TickType.LAST_TIMESTAMP, TickType.DELAYED_LAST_TIMESTAMP -> {
                                // An unparseable timestamp is dropped without emitting. An epoch
                                // of zero or below keeps the previous timestamp but still triggers
                                // a re-evaluation.
                                val epoch = event.value.toLongOrNull() ?: return@collect
                                if (epoch > 0) lastTimestamp = Instant.fromEpochSeconds(epoch)
                            }
                            else -> return@collect
                        }
                        is TickPriceResponse -> when (event.tickType) {
                            // Live and delayed ticks write into the same slot, so whichever
                            // arrives last wins, whatever data type is currently reported.
                            TickType.LAST, TickType.DELAYED_LAST ->
                                last = event.priceOrNull()?.div(magnifier)
                            TickType.MARK_PRICE ->
                                mark = event.markPriceOrNull(minTick)?.div(magnifier)
                            TickType.BID, TickType.DELAYED_BID ->
                                bid = event.priceOrNull()?.div(magnifier)
                            TickType.ASK, TickType.DELAYED_ASK ->
                                ask = event.priceOrNull()?.div(magnifier)
                            TickType.CLOSE, TickType.DELAYED_CLOSE ->
                                close = event.priceOrNull()?.div(magnifier)

                            else -> return@collect
                        }
                        else -> return@collect
                    }
                    // Every relevant tick, including a data-type change or a timestamp,
                    // re-evaluates all bases and calls effectiveMarketDataType again. A null
                    // result emits nothing, and the previously emitted price stays the latest.
                    val timestamp = bestPrice(
                        effectiveMarketDataType, reported, clock, priority,
                        last, mark, bid, ask, close, lastTimestamp
                    ) ?: return@collect
                    collector.emit(timestamp)
                }
            }
        }.distinctUntilChanged { a, b -> // MARK und MID tragen die Auswertungszeit, ihr Zeitstempel zaehlt daher nicht
            a.price == b.price && a.basis == b.basis && a.source == b.source && (
                    a.basis == MARK || a.basis == MID || a.timestamp == b.timestamp
            )
        }
    }

    /**
     * Waehlt nach [priority] den ersten verfuegbaren Preis; die Quelle folgt aus der effektiven
     * Marktdaten-Art. Nur bei eingefrorenen Daten wird ersatzweise CLOSE geliefert.
     */
    private suspend fun bestPrice(
        effectiveMarketDataType: suspend (reported: MarketDataType?) -> MarketDataType,
        reported: MarketDataType?,
        clock: () -> Instant,
        priority: List<PriceBasis>,
        last: XBigNum?,
        mark: XBigNum?,
        bid: XBigNum?,
        ask: XBigNum?,
        close: XBigNum?,
        lastTimestamp: Instant?,
    ): MarketPrice? {
        val mdt = effectiveMarketDataType(reported)
        // Eingefrorene Daten bekommen keine aktuelle Uhrzeit als Zeitstempel.
        val frozen = mdt == FROZEN || mdt == DELAYED_FROZEN
        // The when has no else branch, so a new MarketDataType value must be mapped here before
        // the code compiles.
        val source = when (mdt) {
            LIVE -> PriceSource.LIVE
            DELAYED -> PriceSource.DELAYED
            FROZEN, DELAYED_FROZEN -> PriceSource.CLOSED
        }
        // MARK and MID carry the evaluation time, or null when the data is frozen. This is why the
        // distinct check ignores their timestamp.
        val timestamp = if (frozen) null else clock()
        for (basis in priority) {
            when (basis) {
                LAST -> {
                    val value = last
                    // LAST always carries the timestamp of the last trade tick, which may be null
                    // and is independent of the frozen state.
                    if (value != null) return MarketPrice(value, lastTimestamp, source, basis)
                }
                MARK -> {
                    val value = mark
                    if (value != null) return MarketPrice(value, timestamp, source, basis)
                }
                MID -> {
                    val value = midOrNull(bid, ask)
                    if (value != null) return MarketPrice(value, timestamp, source, basis)
                }
                // CLOSE cannot occur here, because valuation rejects it in the priority list.
                CLOSE -> {} // gehoert in die Schlussklausel
            }
        }
        // Schlussklausel: CLOSE nur bei eingefrorenen Daten, ohne Zeitstempel.
        val value = close
        // CLOSE is always reported as CLOSED, even for DELAYED_FROZEN. Without frozen data, an
        // empty priority match yields null.
        return if (frozen && value != null) MarketPrice(value, null, PriceSource.CLOSED, CLOSE) else null
    }
}
