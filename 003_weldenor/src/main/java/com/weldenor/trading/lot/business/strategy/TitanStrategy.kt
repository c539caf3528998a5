/*
 * Places broker orders for a list of TitanRow objects and publishes progress and per-asset results
 * through a StateFlow. Rows run one after another: each row's cancels run first under a timeout,
 * then its opens and closes are persisted through command objects and placed with the broker.
 * Opens carry the strategy id as a trade reference and go through a find-or-create of a Titan
 * trade; closes are stored as orders without a trade. After all rows, every placed order is
 * watched in parallel until the broker reports a usable status or a timeout expires. Results are
 * merged by asset key into the shared state, which ends as Success or Error with a text summary.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.business.cmd.CreateOrderCmd
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.GenericValueDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.generic.GenericBigNumProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import com.weldenor.trading.lot.business.entity.query.QGenericValueDB
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.TitanOrderResult
import com.weldenor.trading.lot.business.strategy.state.TitanOrderStatus
import com.weldenor.trading.lot.business.strategy.state.TitanStrategyState

import io.ebean.Query

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Ausführung der [TitanRow]s: je Zeile zuerst die Stornos ([TitanAction.Cancel]),
 * danach Eröffnungen ([TitanAction.Open]) und Schließungen ([TitanAction.Close]).
 * Anschließend wird auf die Rückmeldung der Börse zu allen gesetzten Orders gewartet.
 */
class TitanStrategy {

    /**
     * Only this class writes the state; callers get the read-only view below, and all changes go
     * through update or a whole new value so concurrent monitors do not lose each other's writes.
     */
    private val _state = MutableStateFlow(TitanStrategyState())
    val state: StateFlow<TitanStrategyState> = _state

    /**
     * @param transmit `true` = Order sofort übermitteln.
     * @param cancelOrder Storno-Handler für die Order mit der angegebenen Id.
     */
    suspend fun execute(
        rows: List<TitanRow>,
        accountId: String?,
        transmit: Boolean,
        cancelOrder: suspend (Int) -> Unit,
    ) = coroutineScope {
        // Replaces the whole state, so the results of a previous run are dropped before this run
        // starts.
        _state.value = TitanStrategyState(StrategyStatus.Running, "Führe Abgleich aus…")
        // Collects only the orders that were persisted and handed to the broker; a failure before
        // that is recorded as a result and never reaches this list.
        val placed = mutableListOf<Placed>()

        // Per-action failures are caught further down; anything that still gets here ends the run
        // as Error with that message and skips the final summary, while results recorded so far
        // stay in the state.
        try {
            // Rows are handled strictly one after another, and within a row the actions keep their
            // list order after the cancels.
            for (row in rows) {
                // 1) Zuerst die Stornos.
                row.actions.filterIsInstance<TitanAction.Cancel>()
                    .flatMap { it.orderIds }
                    .forEach { orderId ->
                        try {
                            // The block returns true on success, so null means only that the
                            // timeout expired: a cancel that takes 12 s yields null, error()
                            // throws, and the catch below records the 10-second message.
                            withTimeoutOrNull(CANCEL_TIMEOUT) {
                                cancelOrder(orderId)
                                true
                            } ?: error("keine Antwort innerhalb von ${CANCEL_TIMEOUT.inWholeSeconds}s")
                        } catch (e: Exception) {
                            // A failed cancel only records a Failed result for the row's asset key
                            // and does not stop the row; a later Pending or final status of an
                            // open or close on the same key does not overwrite this entry.
                            upsertResult(
                                row.symbol, row.assetKey, accountId,
                                TitanOrderStatus.Failed("Storno #$orderId fehlgeschlagen: ${e.message ?: "Unbekannt"}"),
                            )
                        }
                    }

                // 2) Neue Setups und Schließungen.
                row.actions.forEach { action ->
                    when (action) {
                        is TitanAction.Cancel -> Unit // schon oben behandelt
                        is TitanAction.Open -> {
                            // Any exception here, such as a missing limit price, a missing open
                            // price or an unsupported asset key, turns into a Failed result for
                            // the row.
                            val orderType = try {
                                orderTypeOf(action)
                            } catch (e: Exception) {
                                upsertResult(
                                    row.symbol, row.assetKey, accountId,
                                    TitanOrderStatus.Failed(e.message ?: "Unbekannter Fehler"),
                                )
                                // Skips only this action; the remaining actions of the row still
                                // run.
                                return@forEach
                            }
                            // The strategy id, as a string, becomes the trade reference, which
                            // makes placeOrder take the path that finds or creates a trade.
                            placeOrder(row, action.assetKey, action.size, orderType, action.strategyId.toString(), accountId, transmit, placed)
                        }
                        // Schließungen werden als Market-Order ohne Trade-Bezug gesetzt.
                        is TitanAction.Close -> placeOrder(row, action.assetKey, action.size, OrderType.Market, null, accountId, transmit, placed)
                    }
                }
            }

            // Without placed orders there is nothing to wait for, and the summary is built
            // straight from the results recorded so far.
            if (placed.isNotEmpty()) {
                _state.update { it.copy(message = "Warte auf Rückmeldung der Börse…") }
                // Each order gets its own async child of the surrounding coroutineScope, so the
                // waits overlap and the whole step takes about as long as the slowest order, at
                // most ACK_TIMEOUT each.
                placed.map { p ->
                    async {
                        // Every result is keyed by the row's asset key, so several orders from the
                        // same row share one entry; a recorded error is kept, otherwise the last
                        // one to finish stays in the summary.
                        upsertResult(p.symbol, p.assetKey, p.account, monitorUntilAcknowledged(p.initialState))
                    }
                }.awaitAll()
            }
        } catch (e: Exception) {
            // Keeps the collected results but overwrites status and message, so buildSummary is
            // not run for a failed execution.
            _state.update {
                it.copy(status = StrategyStatus.Error, message = "Fehler bei der Ausführung: ${e.message ?: "Unbekannter Fehler"}")
            }
            // Leaves the coroutineScope block, so the success or error evaluation below does not
            // run.
            return@coroutineScope
        }

        // Read after every monitor has finished; one error-like status among the results is enough
        // to mark the whole run as Error.
        val results = state.value.orderResults
        val hasError = results.any { it.status.isError }
        _state.update {
            it.copy(
                status = if (hasError) StrategyStatus.Error else StrategyStatus.Success,
                message = buildSummary(results),
            )
        }
    }

    /** LMT-Preis kommt entweder aus der Aktion oder ist der heutige Eröffnungspreis. */
    private suspend fun orderTypeOf(action: TitanAction.Open): OrderType = when (action.type) {
        // MKT needs no price; for LMT the flag resolveOpenPrice takes precedence over any
        // limitPrice in the action.
        TitanOrderType.MKT -> OrderType.Market
        TitanOrderType.LMT -> when {
            // Builds the contract only to fetch the price, so an unsupported asset key fails here
            // already.
            action.resolveOpenPrice -> {
                val contract = contractOf(action.assetKey)
                OrderType.Limit(
                    resolveOpenPrice(contract)
                        ?: error("Heutiger Eröffnungspreis für ${action.assetKey} nicht verfügbar")
                )
            }
            else -> OrderType.Limit(
                action.limitPrice ?: error("LMT-Order ohne Limitpreis für ${action.assetKey}")
            )
        }
    }

    /** `null`, wenn der Preis nicht innerhalb von [OPEN_PRICE_TIMEOUT] vorliegt. */
    private suspend fun resolveOpenPrice(contract: Contract): XBigNum? =
        withTimeoutOrNull(OPEN_PRICE_TIMEOUT) { fetchOpenPrice(contract) }

    /**
     * On success the persisted order is added to placed; every failure path records a result for
     * the row and returns without throwing.
     */
    private suspend fun placeOrder(
        row: TitanRow,
        assetKey: String,
        size: XBigNum,
        orderType: OrderType,
        tradeRef: String?,
        accountId: String?,
        transmit: Boolean,
        placed: MutableList<Placed>,
    ) {
        // A bad asset key leaves only a Failed result and is reported before any Pending entry is
        // written.
        val contract = try {
            contractOf(assetKey)
        } catch (e: Exception) {
            upsertResult(row.symbol, row.assetKey, accountId, TitanOrderStatus.Failed(e.message ?: "Unbekannter Fehler"))
            return
        }
        // The same 32-character ident is given to the Order and used as the key of the stored
        // order text, so both refer to the same order.
        val ident = randomStringByKotlinRandom(32)
        val order = Order(contract, size, orderType, ident = ident)
        // Pending is recorded before anything is written to the database; if a later step throws,
        // the catch below replaces it with Failed.
        upsertResult(row.symbol, row.assetKey, accountId, TitanOrderStatus.Pending)

        try {
            // Opens (non-null tradeRef) find or create a trade and store the order with it; closes
            // store the order alone.
            if (tradeRef != null) {
                CreateTradeAndOrderCmd(
                    strategyFactory = { findOrCreateTitanStrategy() },
                    tradeFactory = { strategy ->
                        FindOrCreateTradeCmd(
                            queryBuilder = {
                                with(it) {
                                    // Each condition is added to the same query bean: a trade that
                                    // is not archived, belongs to the Titan strategy and whose
                                    // generic container holds the given symbol and trade
                                    // reference.
                                    state.ne(TradeState.ARCHIVED)
                                    it.strategy.eq(strategy)
                                    genericContainer.uuid.`in`(titanValueContainers(TRADE_TITAN_SYMBOL, contract.symbol))
                                    genericContainer.uuid.`in`(titanValueContainers(TRADE_TITAN_TRADE_REF, tradeRef))
                                    // At most one matching trade is fetched.
                                    setMaxRows(1)
                                    // The account filter applies only when an account id is given;
                                    // without one, trades of any account with the same symbol and
                                    // reference can match.
                                    if (accountId != null)
                                        genericContainer.uuid.`in`(titanValueContainers(TRADE_TITAN_ACCOUNT, accountId))
                                }
                            },
                            entityUpdater = {
                                it.name = "$TRADE_NAME ${contract.symbol}"
                                it.titanSymbol = contract.symbol
                                it.titanTradeRef = tradeRef
                                it.titanAccount = accountId
                            },
                            strategy = strategy,
                            name = TRADE_NAME,
                            longDir = true,
                            comment = "autocreated ${now()}",
                        ).execute().trade
                    },
                    orderTexts = arrayOf(ident to OrderTextFormat.format(order)),
                    account = accountId,
                ).execute()
            } else {
                // Closes store only the order text under its ident, with no trade link.
                CreateOrderCmd(arrayOf(ident to OrderTextFormat.format(order)), accountId).execute()
            }

            // The broker call comes only after the order has been persisted, so a database failure
            // means nothing is sent; the returned state is the start point for monitoring.
            val initial = order.place(accountId, transmit)
            // Stores the row's asset key rather than the action's, so the result of this order
            // lands on the row's entry.
            placed.add(Placed(row.symbol, row.assetKey, accountId, initial))
        } catch (e: Exception) {
            upsertResult(row.symbol, row.assetKey, accountId, TitanOrderStatus.Failed(e.message ?: "Unbekannter Fehler"))
        }
    }

    /** [assetKey] hat die Form `SYMBOL_SECTYPE_CURRENCY`; unterstützt wird nur `STK`. */
    private fun contractOf(assetKey: String): Contract {
        // Destructuring needs at least three parts and ignores any extras: "AAPL_STK_USD" gives
        // Stock("AAPL", "USD"), "AAPL_STK" throws an index exception, and "BRK_B_STK_USD" reads
        // "B" as the SecType and fails in error().
        val (symbol, secType, currency) = assetKey.split("_")
        return when (secType) {
            "STK" -> Stock(symbol, currency)
            else -> error("Unbekannter SecType $secType")
        }
    }

    /** Wartet höchstens [ACK_TIMEOUT] auf einen endgültigen Status der Order. */
    private suspend fun monitorUntilAcknowledged(initial: OrderState): TitanOrderStatus =
        withTimeoutOrNull(ACK_TIMEOUT) {
            // Each polled state goes through classify, and a non-null classification is returned
            // from the lambda; since Active maps to Working, a resting order counts as
            // acknowledged, not only fills or rejections.
            awaitAcknowledgement(initial) { poll ->
                classify(poll)?.let { return@awaitAcknowledgement it }
            }
        } ?: TitanOrderStatus.Failed("Keine Rückmeldung der Börse innerhalb von ${ACK_TIMEOUT.inWholeSeconds}s")

    /** Transiente Zustände liefern `null`. */
    private fun classify(orderState: OrderState): TitanOrderStatus? = when (orderState) {
        is OrderState.Pending -> null
        is OrderState.Filled -> TitanOrderStatus.Filled
        is OrderState.PartiallyFilled -> TitanOrderStatus.Filled
        is OrderState.PartiallyCancelled -> TitanOrderStatus.Cancelled
        is OrderState.Cancelled -> TitanOrderStatus.Cancelled
        is OrderState.Active -> TitanOrderStatus.Working
        is OrderState.NotTransmitted -> TitanOrderStatus.NotTransmitted
        is OrderState.Rejected -> TitanOrderStatus.Rejected(orderState.reason)
        is OrderState.NotFound -> TitanOrderStatus.Failed("Order beim Broker nicht gefunden")
    }

    /**
     * Keeps one result per asset key: an existing entry is replaced in place unless it already
     * holds an error, so list order follows first occurrence, and a new key is appended.
     */
    private fun upsertResult(symbol: String, assetKey: String, account: String?, status: TitanOrderStatus) {
        // Both placeOrder and the parallel monitors call this, so the merge runs inside update,
        // which may re-run the lambda if another write wins in between.
        val result = TitanOrderResult(symbol, assetKey, account, status)
        _state.update { st ->
            val updated = if (st.orderResults.any { it.assetKey == assetKey })
                st.orderResults.map { if (it.assetKey == assetKey && !it.status.isError) result else it }
            else
                st.orderResults + result
            st.copy(orderResults = updated)
        }
    }

    /**
     * Builds one line per result in list order; only Rejected and Failed add their reason, for
     * example "AAPL: <label>: Kein Limitpreis".
     */
    private fun buildSummary(results: List<TitanOrderResult>): String {
        // An empty list, for example from rows without actions, still gives a readable message
        // instead of an empty string.
        if (results.isEmpty()) return "Keine Aktionen ausgeführt."
        return results.joinToString("\n") { r ->
            val detail = when (val s = r.status) {
                is TitanOrderStatus.Rejected -> ": ${s.reason}"
                is TitanOrderStatus.Failed -> ": ${s.reason}"
                else -> ""
            }
            "${r.symbol}: ${r.status.label}$detail"
        }
    }

    /**
     * Holds what a monitor needs after placement: the initial broker state to start from and the
     * row data under which its result is stored.
     */
    private data class Placed(
        val symbol: String,
        val assetKey: String,
        val account: String?,
        val initialState: OrderState,
    )

    /**
     * The same context and key constants are used by the property delegates that write trade data
     * and by titanValueContainers that queries it, so they must stay in step.
     */
    companion object {
        /**
         * STRATEGY_NAME and STRATEGY_IDENT are what findOrCreateTitanStrategy writes and what its
         * lookup matches on.
         */
        const val STRATEGY_NAME = "Titan"
        const val STRATEGY_IDENT = "titan"
        /**
         * Used as the name passed to the trade command and as the prefix of the name set on the
         * trade, for example "Titan AAPL".
         */
        private const val TRADE_NAME = "Titan"

        /** Poll-Intervall beim Warten auf die Order-Rückmeldung. */
        private val POLL_INTERVAL = 250.milliseconds

        /** Wie lange wir auf eine Rückmeldung der Börse warten. */
        private val ACK_TIMEOUT = 30.seconds

        /** Wie lange wir auf den Eröffnungspreis warten. */
        private val OPEN_PRICE_TIMEOUT = 15.seconds

        /** Wie lange wir auf die Storno-Bestätigung warten. */
        private val CANCEL_TIMEOUT = 10.seconds

        // context-Namespace der generischen Properties
        const val GENERIC_CONTEXT_STRATEGY_TITAN = "STRATEGY_TITAN"
        /**
         * The values stored under these keys are what the trade lookup in placeOrder filters on.
         */
        const val TRADE_TITAN_SYMBOL = "TRADE_TITAN_SYMBOL"
        const val TRADE_TITAN_TRADE_REF = "TRADE_TITAN_TRADE_REF"
        const val TRADE_TITAN_ACCOUNT = "TRADE_TITAN_ACCOUNT"
        const val STRATEGY_TITAN_CAPITAL_REF = "STRATEGY_TITAN_CAPITAL_REF"

        /** Normalisierungskapital. */
        val NORM_CAPITAL: XBigNum = 25_000.toXBigNum()

        /** Kapital der Titan-Strategie, gespeichert als generische Property der [StrategyDB]. */
        var StrategyDB.capital: XBigNum? by GenericBigNumProperty(
            dbContainer = { strategy: StrategyDB -> strategy.genericContainer },
            entityFactory = { GenericContainerDB(it) },
            context = GENERIC_CONTEXT_STRATEGY_TITAN,
            key = STRATEGY_TITAN_CAPITAL_REF,
        )

        /**
         * Written when a trade is created or updated so that later runs can find the trade again
         * by symbol.
         */
        private var TradeDB.titanSymbol: String? by GenericStringProperty(
            dbContainer = { trade: TradeDB -> trade.genericContainer },
            entityFactory = { GenericContainerDB(it) },
            context = GENERIC_CONTEXT_STRATEGY_TITAN,
            key = TRADE_TITAN_SYMBOL,
        )

        /**
         * Holds the strategy id of the open action that led to the trade; the trade lookup filters
         * on it.
         */
        private var TradeDB.titanTradeRef: String? by GenericStringProperty(
            dbContainer = { trade: TradeDB -> trade.genericContainer },
            entityFactory = { GenericContainerDB(it) },
            context = GENERIC_CONTEXT_STRATEGY_TITAN,
            key = TRADE_TITAN_TRADE_REF,
        )

        /**
         * Null when no account id is given, and in that case the lookup does not filter on it.
         */
        private var TradeDB.titanAccount: String? by GenericStringProperty(
            dbContainer = { trade: TradeDB -> trade.genericContainer },
            entityFactory = { GenericContainerDB(it) },
            context = GENERIC_CONTEXT_STRATEGY_TITAN,
            key = TRADE_TITAN_ACCOUNT,
        )

        /**
         * Subquery auf die UUIDs der Container, deren [GenericValueDB] im Titan-Kontext
         * unter [key] den Wert [value] tragen.
         */
        private fun titanValueContainers(key: String, value: String?): Query<GenericValueDB> =
            QGenericValueDB()
                .context.eq(GENERIC_CONTEXT_STRATEGY_TITAN)
                .key.eq(key)
                .stringValue.eq(value)
                .select("container.uuid")
                .query()

        /**
         * Looks up the single strategy whose ident is "titan" and creates it with name and comment
         * if none exists; it serves as the strategy factory for new trades.
         */
        fun findOrCreateTitanStrategy(): StrategyDB = FindOrCreateStrategyCmd(
            queryBuilder = { qStrategy -> with(qStrategy) { ident.eq(STRATEGY_IDENT) } },
            entityUpdater = { strategy -> strategy.ident = STRATEGY_IDENT },
            name = STRATEGY_NAME,
            comment = "autocreated ${now()}",
        ).execute().strategy
    }
}
