package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.business.conversion.Money
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.PnlLotDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.business.event.ExecutionCreated
import com.weldenor.trading.lot.business.event.ExecutionDeletedEvent
import com.weldenor.trading.lot.business.event.ExecutionUpdatedEvent
import com.weldenor.trading.lot.business.event.PnlLotsChangedEvent
import com.weldenor.trading.lot.business.event.TradeCreatedEvent
import com.weldenor.trading.lot.business.event.TradeDeletedEvent
import com.weldenor.trading.lot.business.event.TradeUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.FxLookup
import com.weldenor.trading.lot.business.pnl.lots.isZero
import com.weldenor.trading.lot.business.pnl.lots.toNewYorkDay
import com.weldenor.trading.lot.business.task.nextDailyRun
import com.weldenor.trading.lot.common.event.Event
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import mu.KotlinLogging

/**
 * Berechnet die P&L-Kennzahlen einer Trade-Auswahl.
 *
 * **Eingabe** ist eine [PnlQuery] bzw. die fertig geladene [LotSelection]; **Ausgabe** ist das
 * [PnlResult]. Marktpreise offener Positionen stammen aus dem [OpenPositionBook].
 *
 * Der Engine besitzt keinen eigenen Scope: die Einmal-Auswertung [snapshot] ist eine `suspend`-Funktion,
 * der Stream [observe] läuft auf dem Aufrufer-Scope und wird mit ihm beendet.
 */
class PnlEngine(
    private val book: OpenPositionBook,
    private val loader: (PnlQuery) -> LotSelection = LotRepository::lots,
    private val fx: FxLookup = FxLookup.default,
    priorClose: PriorCloseLookup = PriorCloseLookup.default,
    private val events: Flow<Event> = EventManager.events.expandCombinedEvents(),
    private val now: () -> Instant = { Clock.System.now() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val sampleMillis: Long = SAMPLE_MILLIS,
) {
    private val logger = KotlinLogging.logger { }
    private val priorCloses = PriorCloses(priorClose, now)

    /**
     * Einmalige Auswertung für [query] in [currency]. Bewertet offene Lots gegen die derzeit im
     * [OpenPositionBook] vorliegenden Preise, ohne einen Dauer-Abonnenten zu halten.
     */
    suspend fun snapshot(
        query: PnlQuery,
        currency: String,
    ): PnlResult = snapshot(query, currency) { contracts ->
        contracts.mapNotNull { contract -> book.current(contract)?.let { contract to it } }.toMap()
    }

    /** Lädt die Auswahl auf dem I/O-Dispatcher und bewertet sie mit den Preisen aus [prices]. */
    internal suspend fun snapshot(
        query: PnlQuery,
        currency: String,
        prices: (Set<Contract>) -> Map<Contract, MarketPrice>,
    ): PnlResult = withContext(ioDispatcher) {
        // Loading and pricing happen in the same I/O context, so a blocking loader does not run on
        // the caller's dispatcher.
        val m = Prepared(loader(query), currency)
        m.tick(prices(m.selection.openContracts()))
    }

    /** P&L-Stream für [query] in [currency], geteilt auf [scope], solange Abonnenten bestehen. */
    fun observe(
        scope: CoroutineScope,
        query: PnlQuery,
        currency: StateFlow<String>,
    ): StateFlow<PnlResult> = resultFlow(query, currency).stateIn(
        scope,
        SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        PnlResult.empty(currency.value),
    )

    /**
     * Fehlerrobuster P&L-Stream für [query]: Neuberechnungen werden per [conflate] zusammengefasst und
     * danach im Takt von [sampleMillis] abgetastet (bei `0` ohne Abtastung). Läuft auf dem I/O-Dispatcher.
     */
    @OptIn(FlowPreview::class)
    fun resultFlow(
        query: PnlQuery,
        currency: StateFlow<String>,
    ): Flow<PnlResult> =
        resilient(query, pipeline(query, currency))
            .conflate()
            .let { flow -> if (sampleMillis > 0) flow.sample(sampleMillis) else flow }
            .flowOn(ioDispatcher)

    /** Jede neu geladene Selektion ersetzt die laufende Bewertung der vorigen. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun pipeline(
        query: PnlQuery,
        currency: StateFlow<String>,
    ): Flow<PnlResult> = selectionFlow(query).flatMapLatest { selection ->
        currency.flatMapLatest { preparedResults(selection, it) }
    }

    /**
     * Fehlergrenze um [upstream]: scheitert die Berechnung, wird sie nach wachsender Pause ([backoff])
     * neu gestartet, statt den Stream zu beenden.
     */
    private fun resilient(
        query: PnlQuery,
        upstream: Flow<PnlResult>,
    ): Flow<PnlResult> = flow {
        var failures = 0
        emitAll(
            upstream
                .onEach { failures = 0 }
                .retryWhen { cause, _ ->
                    if (cause is CancellationException) return@retryWhen false
                    failures++
                    val pause = backoff(failures)
                    logger.warn(cause) { "P&L-Berechnung für $query fehlgeschlagen (Versuch $failures), neuer Versuch in $pause" }
                    delay(pause)
                    // Returning true resubscribes the whole upstream, which reloads the selection
                    // from scratch rather than resuming mid-way.
                    true
                },
        )
    }

    private suspend fun load(query: PnlQuery): LotSelection = withContext(ioDispatcher) { loader(query) }

    /**
     * Geladene Selektion für [query]; neu geladen wird bei relevanten Ereignissen (siehe [triggersReload])
     * und beim Tageswechsel in New York.
     */
    @OptIn(FlowPreview::class)
    private fun selectionFlow(query: PnlQuery): Flow<LotSelection> = flow {
        // The latest loaded selection is kept in a var because the event filter below reads it
        // lazily, so triggersReload always compares against the selection from the most recent
        // reload, not the first one.
        var current = load(query)
        emit(current)
        val invalidation = merge(
            events.filter { triggersReload(it, query, current) }.map { },
            dayChanges(),
        )
        // Debouncing collapses a burst of events, such as many executions written together, into a
        // single reload taken 50 ms after the last one.
        invalidation
            .debounce(DEBOUNCE_MILLIS)
            .collect {
                current = load(query)
                emit(current)
            }
    }

    /** Meldet jeden Tageswechsel (Mitternacht New York), damit der Bezugstag neu bestimmt wird. */
    private fun dayChanges(): Flow<Unit> =
        flow {
            // The next midnight is recomputed each round from now() so drift or a suspended delay
            // does not accumulate; a reload then picks up the new New York day in the next
            // Prepared.
            while (true) {
                val next = nextDailyRun(now(), LocalTime(0, 0), newYorkTimezone)
                delay(next - now())
                logger.debug { "Tageswechsel New York ($next): P&L-Selektion wird neu geladen" }
                emit(Unit)
            }
        }

    /** Ob [event] die Selektion für [query] oder die Bewertung ihrer Bestandteile ändern kann. */
    internal fun triggersReload(
        event: Event,
        query: PnlQuery,
        current: LotSelection,
    ): Boolean =
        when (event) {
            is PnlLotsChangedEvent -> event.tradeUuids?.any { current.contains(it) || query.mayIncludeTrade(it) } ?: true
            is TradeCreatedEvent -> query.mayInclude(event.trade)
            is TradeUpdatedEvent -> current.contains(event.trade.getUuid()) || query.mayInclude(event.trade)
            is TradeDeletedEvent -> current.contains(event.trade.getUuid())
            is ExecutionCreated -> affects(event.execution, query, current)
            is ExecutionDeletedEvent -> affects(event.execution, query, current)
            is ExecutionUpdatedEvent -> "trade" in event.properties || affects(event.execution, query, current)
            is ConversionRateCreatedEvent, is ConversionRateUpdatedEvent -> true
            else -> false
        }

    /** Eine Ausführung ohne Trade gilt vorsichtshalber als betroffen. */
    private fun affects(execution: ExecutionDB, query: PnlQuery, current: LotSelection): Boolean {
        // Without a trade the execution cannot be matched against the query, so it is treated as
        // affecting it.
        val trade = execution.getTrade() ?: return true
        return current.contains(trade.getUuid()) || query.mayInclude(trade)
    }

    // A query without an explicit trade list may include any trade.
    private fun PnlQuery.mayIncludeTrade(uuid: Uuid): Boolean = trades == null || trades.contains(uuid)

    /** Baut ein Ergebnis direkt aus einer schon geladenen [selection] mit den gegebenen [prices]. */
    internal fun assemble(
        selection: LotSelection,
        prices: Map<Contract, MarketPrice>,
        currency: String,
    ): PnlResult = Prepared(selection, currency).tick(prices)

    /**
     * Ergebnisse für eine schon geladene [selection]: ohne offene Kontrakte genau eines, sonst eines je
     * (auf 1 s abgetastetem) Preis-Schnappschuss aus dem [OpenPositionBook].
     */
    @OptIn(FlowPreview::class)
    internal fun preparedResults(
        selection: LotSelection,
        currency: String,
    ): Flow<PnlResult> = flow {
        val prepared = Prepared(selection, currency)
        val contracts = selection.openContracts()
        // With no open contracts the result does not depend on prices, so exactly one result is
        // emitted and the flow completes instead of waiting on the book.
        if (contracts.isEmpty()) {
            emit(prepared.tick(emptyMap()))
            return@flow
        }
        // The book's price stream is sampled to at most one snapshot per second before each tick.
        emitAll(book.prices(contracts).sample(1.seconds).map { prepared.tick(it) })
    }

    /**
     * Eine eingefrorene Momentaufnahme der Selektion in [currency]: alle vom Preis unabhängigen Daten
     * werden einmal beim Konstruieren berechnet. [tick] legt dann nur noch den Mark-to-Market-Anteil je
     * Preis-Schnappschuss darüber.
     */
    internal inner class Prepared(
        val selection: LotSelection,
        val currency: String,
    ) {
        /** Kennung dieses Datenstands. */
        private val dataRevision: String = Uuid.random().toString()
        /**
         * The reference day is fixed once per snapshot; after midnight the result stays on the old
         * day until dayChanges triggers a reload and a new Prepared.
         */
        val today: LocalDate = now().toNewYorkDay()
        private val fxMemo = MemoFx(fx)

        /** Heutiger Umrechnungskurs von einer Kontraktwährung in [currency]; leere Währung ergibt `null`. */
        private val liveRate: (String) -> XBigNum? = {
            if (it.isBlank()) null else fxMemo.rate(it, currency, today)
        }

        /** Vortages-Schlusskurs je Symbol-Schlüssel zum heutigen Tag. */
        private val priorCloseOf: (PnlLotDB) -> PriorClose? = { l ->
            priorCloses.get(selection.symbolKey(l.symbol), today)
        }

        /** Fertige Beiträge der Trades ohne offene Lots — unabhängig vom Preis. */
        private val staticTrades = HashMap<Uuid, TradePnl>()

        /** Realisierte Anteile und Lots der Trades mit offenem Bestand — je Tick neu bewertet. */
        private val dynamic = HashMap<Uuid, DynamicTrade>()

        /** Vorsummierte statische Beiträge — [tick] geht von einer Kopie davon aus. */
        private val baseline = Aggregate(currency)

        init {
            // Prior closes are fetched in bulk up front so DailyPnl lookups during ticks hit a
            // warm cache.
            priorCloses.prefetch(symbolsNeedingPriorClose(selection, today), today)
            for (trade in selection.trades.values) {
                val lots = selection.lotsOf(trade.getUuid())
                val realized = LotRepository.realizedFigures(lots, currency, fxMemo)
                val open = lots.filter { it.isOpen }
                if (open.isEmpty()) {
                    val pnl = tradePnl(trade, lots, realized, emptyMap())
                    staticTrades[trade.getUuid()] = pnl
                    baseline.add(pnl)
                } else {
                    // Kurse der offenen Lots vorab laden, damit die Ticks sie aus dem Memo lesen.
                    for (lot in open) liveRate(lot.currency)
                    dynamic[trade.getUuid()] = DynamicTrade(trade, lots, realized)
                }
            }
        }

        /** Bewertet einen Preis-Schnappschuss gegen diesen eingefrorenen Datenstand. */
        fun tick(prices: Map<Contract, MarketPrice>): PnlResult {
            // Each tick starts from a copy so the precomputed baseline is never mutated; adding
            // dynamic trades to the shared instance would count them again on every subsequent
            // tick.
            val total = baseline.copy()
            val trades = LinkedHashMap<Uuid, TradePnl>(selection.trades.size * 2)
            for (trade in selection.trades.values) {
                // Every trade in the selection lands in exactly one of staticTrades or dynamic
                // during init, so getValue only throws if tick is called with a selection other
                // than the one this instance was built from.
                val pnl = staticTrades[trade.getUuid()] ?: dynamic.getValue(trade.getUuid())
                    .let { tradePnl(it.trade, it.lots, it.realized, prices).also(total::add) }
                trades[trade.getUuid()] = pnl
            }
            return PnlResult(
                trades,
                total.figures,
                total.stats(),
                total.strategies(),
                total.quality,
                currency,
                now(),
                dataRevision = dataRevision,
            )
        }

        /** P&L-Beitrag eines einzelnen Trades. */
        private fun tradePnl(
            trade: TradeDB,
            lots: List<PnlLotDB>,
            realized: RealizedFigures,
            prices: Map<Contract, MarketPrice>,
        ): TradePnl {
            val openLots = lots.filter { it.isOpen }
            val positions = openLots.groupBy { selection.symbolKey(it.symbol) }.values.map { position(it, prices) }

            var unrealizedTrade: XBigNum = XBigNum.ZERO
            var unrealizedTradeMissing = false
            var unrealizedSystem: XBigNum = XBigNum.ZERO
            var unrealizedSystemMissing = false
            var openPositionsUnpriced = 0
            var openLotUnconverted = 0
            // Collects the market price sources of priced positions so the quality report can show
            // where the marks came from.
            val openLotCurrencies = HashSet<PriceSource>()
            for (pos in positions) {
                val market = pos.view.marketPrice
                if (market == null) openPositionsUnpriced++
                else openLotCurrencies.add(market.source)
                val unrealized = pos.view.unrealized
                if (unrealized == null) {
                    // One position without an unrealized value makes both totals unknown rather
                    // than understated.
                    unrealizedTradeMissing = true; unrealizedSystemMissing = true; continue
                }
                unrealizedTrade = unrealizedTrade.plus(unrealized.value)
                pos.view.unrealizedSystem?.let { unrealizedSystem = unrealizedSystem.plus(it.value) }
                    ?: run { unrealizedSystemMissing = true; openLotUnconverted += pos.lotCount }
            }
            // Without open positions the futures amount is an explicit zero; otherwise a missing
            // trade currency or any unpriced position makes the trade-currency value null. The
            // last field always carries the partial system sum, even when the system value is
            // null.
            val futures = PnlAmount(
                if (positions.isEmpty()) Money(XBigNum.ZERO, realized.tradeCurrency)
                else if (realized.tradeCurrency == null || unrealizedTradeMissing) null else Money(unrealizedTrade, realized.tradeCurrency),
                if (unrealizedSystemMissing) null else Money(unrealizedSystem, currency),
                Money(unrealizedSystem, currency),
            )

            val daily = DailyPnl.figures(
                lots, today, currency, realized.tradeCurrency, fxMemo,
                { l -> selection.contractOf(l.symbol)?.let { prices[it]?.price } }, priorCloseOf, liveRate,
            )
            val figures = PnlFigures(
                realized.realized,
                futures,
                realized.commission,
                realized.settlement,
                daily.daily,
            )
            val quality = PnlQuality(
                realized.lotsWithoutFx + openLotUnconverted,
                realized.lotsWithoutPrice,
                openPositionsUnpriced,
                openLotCurrencies,
                daily.missingPriorClose,
            )
            // Symbole ohne Marktpreis sowie offene Lots, denen ein aktueller Umrechnungskurs fehlt.
            val missingPositions = positions.filter { it.view.marketPrice == null }.map { selection.symbolKey(it.view.symbol) }.toSet()
            // Positions that have a trade-currency value but no system value are exactly those
            // where the live rate is missing; their open lots are listed by uuid.
            val missingLiveFxSymbols = positions.filter { it.view.unrealized != null && it.view.unrealizedSystem == null }
                .map { it.view.symbol }.toSet()
            val missingLiveFx = lots.filter { it.isOpen && missingLiveFxSymbols.contains(selection.symbolKey(it.symbol)) }
                .map { it.uuid }.toSet()
            return TradePnl(
                trade,
                figures,
                positions.map { it.view },
                quality,
                lots,
                daily.priorCloseDay,
                realized.missingFxLots + missingLiveFx,
                missingPositions,
            )
        }

        /** Eine offene Marktposition: aggregierte Größen einer Lot-Gruppe zum aktuellen Kontraktkurs. */
        private fun position(group: List<PnlLotDB>, prices: Map<Contract, MarketPrice>): Position {
            // All lots in a group share one symbol key, so contract, currency and multiplier are
            // taken from the first lot.
            val contract = selection.contractOf(group.first().symbol)
            val contractCurrency = group.first().currency
            val multiplier = group.first().multiplier
            val quantity = group.fold(XBigNum.ZERO) { acc, l -> acc.plus(l.quantity) }
            val priced = group.all { it.entryPrice != null }
            val absQuantity = group.fold(XBigNum.ZERO) { acc, l -> acc.plus(l.quantity.abs()) }
            // Average entry is weighted by absolute quantity, so long and short lots in one group
            // do not cancel. Example: 2 at 100 and -1 at 103 gives (200 + 103) / 3 = 101.
            val averageEntry = if (priced && !absQuantity.isZero()) {
                group.fold(XBigNum.ZERO) { acc, l -> acc.plus(l.entryPrice!!.times(l.quantity.abs())) }.div(absQuantity)
            } else null
            val marketPrice = contract?.let { prices[it] }
            val unrealized = if (marketPrice != null && priced) {
                // Signed quantity times (mark minus entry) times multiplier. Example: -1 lot
                // entered at 103, mark 101, multiplier 50 gives -1 * (101 - 103) * 50 = +100.
                group.fold(XBigNum.ZERO) { acc, l -> acc.plus(l.quantity.times(marketPrice.price.minus(l.entryPrice!!)).times(multiplier)) }
                    .let { Money(it, contractCurrency) }
            } else null
            val unrealizedSystem = unrealized?.let { amount -> liveRate(contractCurrency)?.let { Money(amount.value.times(it), currency) } }
            val symbol = contract?.symbol ?: group.first().symbol
            val view = OpenPositionView(contract, symbol, quantity, averageEntry, multiplier, contractCurrency, marketPrice, unrealized, unrealizedSystem)
            return Position(view, group.size)
        }

    }

    // value objects of prepared

    private class DynamicTrade(val trade: TradeDB, val lots: List<PnlLotDB>, val realized: RealizedFigures)
    private class Position(val view: OpenPositionView, val lotCount: Int)

    /**
     * Symbolschlüssel der Lots, die vor [today] eröffnet wurden und heute noch offen sind oder heute
     * geschlossen wurden — für sie wird der Vortages-Schlusskurs gebraucht.
     */
    private fun symbolsNeedingPriorClose(selection: LotSelection, today: LocalDate): Set<String> =
        selection.lots.asSequence()
            .filter { it.entryDay < today && (it.isOpen || it.exitDay == today) }
            .map { selection.symbolKey(it.symbol) }
            .toSet()

    /** Merkt sich Kursabfragen je (von, nach, Tag) — auch fehlende Kurse. */
    private class MemoFx(private val delegate: FxLookup) : FxLookup {
        private val cache = HashMap<Triple<String, String, LocalDate>, XBigNum?>()
        // Null results are cached too, so a missing rate is asked for only once per key. The map
        // is guarded because ticks may run on other threads than init.
        override fun rate(from: String, to: String, date: LocalDate): XBigNum? = synchronized(cache) {
            val touch = Triple(from, to, date)
            if (touch in cache) cache[touch] else delegate.rate(from, to, date).also { cache[touch] = it }
        }
    }

    /** Wachsender Ergebnisspeicher: Summen, Qualität, Gewinn/Verlust-Zählung und Beiträge je Strategie. */
    private class Aggregate(private val currency: String) {
        var figures = PnlFigures.zero(currency)
        var quality = PnlQuality.EMPTY
        private val byStrategy = LinkedHashMap<Uuid?, StrategyAcc>()
        private var count = 0
        private var winners = 0
        private var losers = 0
        private var unrated = 0
        private var winSum: XBigNum = XBigNum.ZERO
        private var lossSum: XBigNum = XBigNum.ZERO

        private class StrategyAcc(val strategy: StrategyDB?, var figures: PnlFigures, var count: Int) {
            fun copy() = StrategyAcc(strategy, figures, count)
        }

        fun add(trade: TradePnl) {
            figures = figures.plus(trade.figures)
            quality = quality.plus(trade.quality)
            count++
            val net = trade.figures.net.system?.value
            // Trades without a system net value count toward the total but neither as winners nor
            // losers; zero net counts as neither as well.
            if (net == null) {
                unrated++
            } else if (net > XBigNum.ZERO) {
                winners++
                winSum = winSum.plus(net)
            } else if (net < XBigNum.ZERO) {
                losers++
                lossSum = lossSum.plus(net)
            }
            val strategy = trade.trade.getStrategy()
            byStrategy.getOrPut(strategy?.uuid) { StrategyAcc(strategy, PnlFigures.zero(currency), 0) }.let {
                it.figures = it.figures.plus(trade.figures)
                it.count++
            }
        }

        /**
         * The per-strategy accumulators are copied one by one because they are mutable; sharing
         * them would let a tick's additions leak back into the baseline. PnlFigures and the
         * counters are reassigned rather than mutated in add, so copying the references is enough
         * for them.
         */
        fun copy(): Aggregate = Aggregate(currency).also {
            it.figures = figures
            it.quality = quality
            for ((k, v) in byStrategy) it.byStrategy[k] = v.copy()
            it.count = count; it.winners = winners; it.losers = losers; it.unrated = unrated
            it.winSum = winSum; it.lossSum = lossSum
        }

        fun stats(): PnlStats = if (count == 0) PnlStats.EMPTY else PnlStats(
            count, winners, losers, unrated,
            (count - unrated).takeIf { it > 0 }?.let { winners.toDouble() / it },
            winners.takeIf { it > 0 }?.let { Money(winSum.div(it), currency) },
            losers.takeIf { it > 0 }?.let { Money(lossSum.div(it), currency) },
        )

        fun strategies(): Map<Uuid?, StrategyPnl> = byStrategy
            .mapValues { (_, acc) -> StrategyPnl(acc.strategy, acc.figures, acc.count) }
    }

    companion object {
        /** Entprellzeit für Ereignisse, die eine Neuladung auslösen. */
        const val DEBOUNCE_MILLIS = 50L

        /** Standard-Abtastintervall des Ergebnis-Streams. */
        const val SAMPLE_MILLIS = 100L

        /** Wie lange [observe] nach dem letzten Abonnenten weiterläuft. */
        const val STOP_TIMEOUT_MILLIS = 5000L

        /** Erster Wiederholabstand nach einem Fehler. */
        val RETRY_BACKOFF_INITIAL = 1.seconds

        /** Obergrenze für den wachsenden Wiederholabstand der Berechnung. */
        val RETRY_BACKOFF_MAX = 30.seconds

        /** Gewinn/Verlust-Statistik über bereits berechnete Trade-Beiträge. */
        internal fun statistics(
            trades: Iterable<TradePnl>,
            currency: String,
        ): PnlStats {
            val acc = Aggregate(currency)
            for (trade in trades) acc.add(trade)
            return acc.stats()
        }

        /** Exponentieller Wiederholabstand: 1 s, 2 s, 4 s, … gedeckelt. */
        internal fun backoff(failures: Int): Duration =
            (RETRY_BACKOFF_INITIAL * (1 shl (failures - 1).coerceIn(0, 10)))
                .coerceAtMost(RETRY_BACKOFF_MAX)
    }
}
