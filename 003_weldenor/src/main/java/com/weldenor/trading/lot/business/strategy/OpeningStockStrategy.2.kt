package com.weldenor.trading.lot.business.strategy

import com.l4am.trading.unusualwhales.UnusualWhalesClient
import com.l4am.trading.unusualwhales.UnusualWhalesConfig
import com.l4am.trading.unusualwhales.model.enums.IssueType
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.strategy.state.OpeningStockAlert
import com.weldenor.trading.lot.business.strategy.state.OpeningStockState
import com.weldenor.trading.lot.business.strategy.state.OpeningStockTrade
import com.weldenor.trading.lot.business.strategy.state.OpeningStockTradeInfo
import com.weldenor.trading.lot.business.strategy.state.OpeningStockTradeStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * Opening Stock — eine automatische Eröffnungs-Strategie.
 *
 * Die Strategie hat drei Phasen:
 * 1. Marktkontext via UnusualWhales: Market-Tide des Tages bis [tradeTimeNY] sowie die
 *    Top-N Aktien des Tages nach Netto-Prämie (ohne bekannte ETFs). Ist die Tide nicht positiv, wird nichts ausgewählt.
 * 2. Tradeplan: pro Aktie wird die Stückzahl aus [targetMarketValue] und dem aktuellen Kurs berechnet.
 *    Die Orders sind unlimitierte, reine Marktorders.
 * 3. Orderplatzierung: pro Aktie eine Market-Order mit Algo-Strategie *Adaptive/urgent* sowie eine Kind-Order
 *    als EOD-Close (bedingte Market-Order mit Condition [OrderCondition.TimeAfter], die erst ab
 *    [eodCloseTimeNY] ausgelöst wird).
 */
class OpeningStockStrategy(
    /** Stichzeit (New York), bis zu der die Market-Tide ausgewertet wird. */
    val tradeTimeNY: LocalTime = LocalTime(10, 10),
    /** Anzahl ausgewählter Top-Aktien. */
    val topN: Int = 3,
    /** Zielwert der Marktposition pro Aktie in USD. */
    val targetMarketValue: Double = 2500.0,
    /** Zeitpunkt (New York), ab dem die EOD-Close-Order ausgelöst wird. */
    val eodCloseTimeNY: LocalTime = LocalTime(15, 55),
    /** Wählbare Wochentage. */
    val validDays: List<DayOfWeek> = listOf(
        DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
    ),
) {
    companion object {
        const val STRATEGY_NAME = "Opening Stock"
        const val STRATEGY_IDENT = "opening_stock"

        private const val TRADE_PREFIX = "OS"

        /** Wie lange nach dem Senden auf eine Rückmeldung zur Entry-Order gewartet wird. */
        private val ACK_TIMEOUT = 30.seconds

        private val KNOWN_ETFS = setOf(
            "SPY", "QQQ", "IWM", "DIA", "VOO", "VTI", "SMH", "SOXL", "SOXS", "TQQQ", "SQQQ",
            "SPXL", "SPXS", "UPRO", "SPXU", "SLV", "GLD", "IAU", "USO", "UNG", "UCO", "BNO",
            "XLF", "XLE", "XLK", "XLV", "XLY", "XLP", "XLI", "XLU", "XLB", "XLRE", "XLC",
            "XBI", "XOP", "XRT", "XME", "VXX", "UVXY", "SVXY", "VIXY", "TLT", "IEF", "SHY",
            "HYG", "LQD", "AGG", "BND", "TMF", "EEM", "EFA", "FXI", "EWZ", "EWJ", "INDA",
            "KWEB", "MCHI", "ARKK", "ARKG", "ARKW", "GDX", "GDXJ", "JETS", "IBIT", "BITO",
            "ETHE", "GBTC", "FBTC",
        )
    }

    private val mutableState = MutableStateFlow(OpeningStockState())
    /**
     * No replay means UI collectors that subscribe later miss earlier alerts.
     */
    private val mutableAlerts = MutableSharedFlow<StrategyAlert>(
        replay = 0, extraBufferCapacity = 8,
    )

    /** Aktueller Zustand der Strategie für die UI. */
    val state: StateFlow<OpeningStockState> = mutableState

    /** One-shot-Benachrichtigungen für die UI. */
    val alerts: SharedFlow<StrategyAlert> = mutableAlerts

    /**
     * Der Marktkontext aus [loadMarketContext]: die Market-Tide des Tages sowie die ausgewählten Aktien.
     * [picks] ist leer, wenn [tide] <= 0 ist.
     */
    internal data class MarketContext(val tide: Double, val picks: List<Pair<String, Double>>)

    /**
     *  Setzt den Zustand auf Fehler mit der Meldung, dass das Konto nicht handelbar ist.
     */
    fun reportAccountNotTradable() {
        /**
         * This mirrors the Error state set by placeOrders when no order manager is available.
         */
        mutableState.update {
            it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable)
        }
    }

    /**
     * Führt die Strategie in einem eigenen Coroutine-Scope aus.
     */
    suspend fun run(desk: Desk, transmit: Boolean) {
        coroutineScope {
            // Passes this instance to the shared runner. The coroutineScope waits for all of the
            // child coroutines that the runner starts.
            runOpening(desk, transmit)
        }
    }

    // Phase 1: Marktkontext

    internal suspend fun loadMarketContext(token: String): MarketContext {
        val today = today(newYorkTimezone)
        val startTimestamp = today.atTime(tradeTimeNY).toInstant(newYorkTimezone)

        // use closes the client on both return paths, including the early return for a
        // non-positive tide.
        UnusualWhalesClient.create(UnusualWhalesConfig(token)).use { client ->
            val market = client.market

            // Market-Tide des Tages: letzter Datensatz bis zur Stichzeit, sonst der früheste Datensatz.
            val tideBars = market.marketTide(date = today, otm = false)
            // Bars with timestamps equal to the cut-off time are included. When every bar is later
            // than the cut-off, the earliest bar of the day is used instead of none.
            val bar = tideBars.filter { it.timestamp <= startTimestamp }.maxByOrNull { it.timestamp }
                ?: tideBars.minByOrNull { it.timestamp }
            // The tide is net call premium minus net put premium. For example, 5,000,000 −
            // 3,000,000 gives 2,000,000, which is positive, so picks are loaded. With no bars the
            // tide is 0.0 and nothing is picked.
            val tide = bar?.let { it.netCallPremium.toDouble() - it.netPutPremium.toDouble() } ?: 0.0

            // A tide of exactly zero also returns with no picks, because only a strictly positive
            // tide continues.
            if (tide <= 0.0) return MarketContext(tide, emptyList())

            // Top-N Aktien des Tages nach Netto-Prämie
            val flow = market.topNetImpact(
                date = today,
                issueTypes = listOf(IssueType.COMMON_STOCK, IssueType.ADR),
                limit = 100,
            )
                .filter { it.ticker.isNotBlank() && it.ticker !in KNOWN_ETFS }
                .filter { it.netPremium > 0.0 }
                .sortedByDescending { it.netPremium }
                .take(topN)
                .map { it.ticker to it.netPremium.toDouble() }

            return MarketContext(tide, flow)
        }
    }

    // Phase 2: Handelsplanung

    /**
     * Ermittelt pro Aktie den aktuellen Kurs über [Desk.prices] und berechnet daraus die Stückzahl für
     * [targetMarketValue]. Ohne Kurs oder bei zu kleinem Zielwert wird die Aktie übersprungen.
     */
    internal suspend fun buildPlan(
        desk: Desk,
        picks: List<Pair<String, Double>>,
    ): List<OpeningStockTrade> = picks.map { (ticker, netPremium) ->
        val price = try {
            desk.prices.getStockPrice(Stock(ticker))?.price?.toDouble()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Opening Stock: Kursabruf für $ticker fehlgeschlagen" }
            null
        }

        // A missing price, a failed lookup and a non-positive price all produce a SKIPPED entry.
        // This means the plan always has one entry per pick.
        if (price == null || price <= 0.0) return@map skipped(ticker, netPremium,
                OpeningStockTradeInfo.NoPriceAvailable(ticker)
            )

        // Abgerundet auf ganze Stück
        val shares = (targetMarketValue / price).toInt()
        if (shares <= 0) return@map skipped(ticker, netPremium,
                OpeningStockTradeInfo.TargetMarketValueTooSmall("%.2f".format(price))
            )

        // The market value can fall short of the target by up to one share's price. For example, 3
        // × 830.00 = 2490.00.
        val marketValue = round2(shares * price)

        OpeningStockTrade(
            ticker = ticker,
            shares = shares,
            price = round2(price),
            marketValue = marketValue,
            netFlow = netPremium,
            status = OpeningStockTradeStatus.PLANNED,
            info = OpeningStockTradeInfo.MarketValue("%.0f".format(shares * price))
        )
    }

    /**
     * A skipped trade carries zero shares and prices, and buildOrders must not receive it.
     */
    private fun skipped(ticker: String, netPremium: Double, reason: OpeningStockTradeInfo) = OpeningStockTrade(ticker, 0, 0.0, 0.0, netPremium, OpeningStockTradeStatus.SKIPPED, reason)

    /**
     * rint rounds halves to the even neighbour, for example 0.125 × 100 = 12.5, which becomes 12,
     * giving 0.12. Binary doubles can shift cents slightly.
     */
    private fun round2(v: Double) = Math.rint(v * 100.0) / 100.0

    // Phase 3: Auftragsplatzierung (je Aktie Entry + EOD-Close)

    /**
     * Die Entry-Order mit der EOD-Close-Order als Kind-Order.
     * *Entry* ist eine unlimitierte Marktorder ([OrderType.Market]) mit [AlgoStrategy.Adaptive] in der Priorität Dringend.
     * *EOD-Close* ist die Gegenorder gleicher Größe, die per [OrderCondition.TimeAfter] erst zum Tagesende ausgelöst wird.
     */
    private data class OrderBundle(val entry: Order, val eod: Order) {
        /**
         * The EOD order is a child of the entry, so it belongs to the same tree that is placed in
         * one call.
         */
        val tree: OrderTree get() = OrderTree.Single(entry, listOf(OrderTree.Single(eod)))
    }

    private fun buildOrders(plan: OpeningStockTrade, eodCloseInstant: Instant): OrderBundle {
        val stock = Stock(plan.ticker)
        val shares = plan.shares

        // 1. Market Order Entry
        val entry = Order(
            contract = stock,
            quantity = shares.toXBigNum(),
            orderType = OrderType.Market,
            algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT),
            orderRef = randomStringByKotlinRandom(32),
        )

        // 2. EOD-Close: Gegenposition gleicher Größe, ausgelöst ab eodCloseInstant
        val eod = Order(
            contract = stock,
            quantity = (-shares).toXBigNum(),
            orderType = OrderType.Market,
            orderRef = randomStringByKotlinRandom(32),
            conditions = listOf(OrderCondition.TimeAfter(eodCloseInstant)),
        )

        return OrderBundle(entry, eod)
    }

    /** Legt den Trade "OS <Ticker>" unter der Strategie "Opening Stock" an (beide werden bei Bedarf erzeugt)
     * und speichert beide Orders dazu. */
    private fun saveTrade(plan: OpeningStockTrade, orders: OrderBundle, accountId: String?) {
        CreateTradeAndOrderCmd(
            findOrCreateStrategy = {
                val strategy: StrategyDB =
                    FindOrCreateStrategyCmd(
                        { q -> q.ident.eq(STRATEGY_IDENT) },
                        { toCreate -> toCreate.ident = STRATEGY_IDENT },
                        STRATEGY_NAME, "autocreated ${now()}"
                    ).execute().strategy
                strategy
            },
            findOrCreateTrade = { strategy ->
                val tradeName = "$TRADE_PREFIX ${plan.ticker}"
                val trade = FindOrCreateTradeCmd(
                    null,
                    { toCreate -> toCreate.name = tradeName },
                    strategy,
                    tradeName, true, "autocreated ${now()}"
                ).execute().trade

                trade
            },
            orders = arrayOf(
                orders.entry.orderRef!! to OrderTextFormat.format(orders.entry),
                orders.eod.orderRef!! to OrderTextFormat.format(orders.eod),
            ),
            account = accountId,
        ).execute()
    }

    internal suspend fun placeOrders(
        desk: Desk,
        plans: List<OpeningStockTrade>,
        accountId: String?,
        transmit: Boolean,
    ) {
        // The EOD instant is computed for today's New York date. When this runs after
        // eodCloseTimeNY, the TimeAfter condition is already met.
        val eodCloseInstant = today(newYorkTimezone).atTime(eodCloseTimeNY).toInstant(newYorkTimezone)

        // Without an order manager, no plan is touched. Every planned trade stays PLANNED and the
        // whole strategy goes to Error.
        val orderManager = desk.orders ?: run {
            mutableState.update {
                it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable)
            }
            return
        }

        for (trade in plans) {
            try {
                val orders = buildOrders(trade, eodCloseInstant)
                // Trade und Orders werden vor dem Platzieren in der DB angelegt
                saveTrade(plan = trade, orders = orders, accountId = accountId)

                // The persisted orderRefs must match the orders that are placed. For that reason
                // the bundle is built once and the same instances are used for saving, placing and
                // state lookup.
                val tracked = orderManager.place(orders.tree, accountId, transmit)

                // Beim Senden begrenzt auf eine Rückmeldung zur Entry-Order warten.
                var entryState = tracked.getState(orders.entry)
                if (transmit) {
                    withTimeoutOrNull(ACK_TIMEOUT) {
                        while (entryState is OrderState.Pending || entryState is OrderState.Submitted) {
                            // Suspends until the tracked state flow yields a value, then re-reads
                            // the entry state. Without the timeout the loop could wait
                            // indefinitely on a state that stays Pending or Submitted. When the
                            // timeout expires, the last state read is used, so a silent entry is
                            // counted as placed.
                            tracked.stateChanges.first()
                            entryState = orderManager.currentState(tracked).getState(orders.entry)
                        }
                    }
                }

                // Only an explicit Rejected state counts as a failure. Pending, Submitted, any
                // other state, and every state when transmit is false all lead to PLACED.
                val rejection = entryState as? OrderState.Rejected

                if (rejection == null) {
                    mutableState.update {
                        it.updateTrade(trade.ticker) { p ->
                            p.copy(
                                status = OpeningStockTradeStatus.PLACED,
                                info = OpeningStockTradeInfo.TradePlaced("$TRADE_PREFIX ${trade.ticker}"),
                            )
                        }
                    }
                } else {
                    mutableState.update {
                        it.updateTrade(trade.ticker) { p ->
                            p.copy(
                                status = OpeningStockTradeStatus.REJECTED,
                                info = OpeningStockTradeInfo.EntryRejected(rejection.reason),
                            )
                        }
                    }
                    // The alert flow has no replay and a buffer of eight. tryEmit drops the alert,
                    // rather than suspending, when the buffer is full, so the order loop never
                    // blocks on slow UI collectors.
                    mutableAlerts.tryEmit(
                        OpeningStockAlert.EntryRejected(trade.ticker, rejection.reason),
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure for one ticker marks only that ticker REJECTED and moves on to the
                // next plan. Trade and orders may already be stored by saveTrade at this point.
                logger.error(e) { "Opening Stock: Order für ${trade.ticker} konnte nicht platziert werden" }
                mutableState.update {
                    it.updateTrade(trade.ticker) { p ->
                        p.copy(
                            status = OpeningStockTradeStatus.REJECTED,
                            info = OpeningStockTradeInfo.Error(e.message),
                        )
                    }
                }
            }
        }
    }
}
