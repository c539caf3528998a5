package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toDouble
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
import com.weldenor.trading.lot.business.strategy.state.EquityGrowthSystemStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.TitanOrderResult
import com.weldenor.trading.lot.business.strategy.state.TitanOrderStatus

import io.ebean.Query

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Titan strategy: executes the actions of validated [EquityGrowthSystemRow]s — per row,
 * first all cancels, then the opens and closes in the row's order — and reports the
 * per-order outcomes through [state]. An [EquityGrowthSystemAction.Open] order is linked
 * to a Titan [TradeDB] matched by `(symbol, tradeRef, account)` or created if none
 * exists; close orders are persisted without a trade.
 */
class EquityGrowthSystemStrategy {

	private val mutableState: MutableStateFlow<EquityGrowthSystemStrategyState> =
		MutableStateFlow(EquityGrowthSystemStrategyState())
	val state: StateFlow<EquityGrowthSystemStrategyState> = mutableState

	/**
	 * Executes every action of every validated row: per row, first all
	 * [EquityGrowthSystemAction.Cancel]s, then the [EquityGrowthSystemAction.Open] /
	 * [EquityGrowthSystemAction.Close] orders are persisted and placed. Placed orders are
	 * then awaited in parallel until the broker acknowledges each. Per-row outcomes are
	 * tracked in the state's order results and summarized at the end.
	 *
	 * [cancelOrder] is the injected cancel function; each call is bounded by [CANCEL_TIMEOUT].
	 */
	suspend fun execute(
		rows: List<EquityGrowthSystemRow>,
		accountId: String?,
		transmit: Boolean,
		cancelOrder: suspend (orderId: Int) -> Unit,
	) = coroutineScope {
		mutableState.value = EquityGrowthSystemStrategyState(
			StrategyStatus.Running,
			"Führe Abgleich aus…",
		)

		val placed = mutableListOf<Placed>()

		// Send all orders; record per-row, failures shown immediately.
		try {
			// Any exception escaping a row aborts all remaining rows; per-action failures are
			// caught below and do not reach here.
			for (row in rows) {
				// Cancel orders first, before any Open/Close of the row.
				for (cancel in row.actions.filterIsInstance<EquityGrowthSystemAction.Cancel>()) {
					try {
						// Returning true makes a completed cancel non-null, so only a timeout
						// reaches the elvis and becomes an error with the timeout text.
						withTimeoutOrNull(CANCEL_TIMEOUT) {
							cancelOrder(cancel.orderId)
							true
						} ?: error("keine Antwort innerhalb von ${CANCEL_TIMEOUT.inWholeSeconds}s")
					} catch (e: Exception) {
						upsertResult(
							row.symbol, row.assetKey, accountId,
							TitanOrderStatus.Failed("Storno #${cancel.orderId} fehlgeschlagen: ${e.message ?: "Unbekannt"}")
						)
					}
				}

				for (action in row.actions) {
					when (action) {
	// @formatter:off
	                    is EquityGrowthSystemAction.Cancel -> { /* already handled above */ }
	                    // @formatter:on
						is EquityGrowthSystemAction.Open -> {
							// A failed price lookup or a limit without price marks the row Failed
							// and skips only this Open; the loop continues with the next action.
							val orderType = try {
								orderTypeOf(action)
							} catch (e: Exception) {
								upsertResult(
									row.symbol, row.assetKey, accountId,
									TitanOrderStatus.Failed(e.message ?: "Unbekannter Fehler")
								)
								null
							}
							if (orderType != null) {
								// The strategy id is passed as trade ref, so Opens get a linked
								// Titan trade while Closes (null ref) are persisted without one.
								placeOrder(row, action.assetKey, action.size, orderType, action.strategyId.toString(), accountId, transmit, placed)
							}
						}

						is EquityGrowthSystemAction.Close -> placeOrder(row, action.assetKey, action.size, OrderType.Market, null, accountId, transmit, placed)
					}
				}
			}
		} catch (e: Exception) {
			// Report the error and stop; orders placed so far are not monitored.
			mutableState.update {
				it.copy(
					status = StrategyStatus.Error,
					message = "Fehler bei der Ausführung: ${e.message ?: "Unbekannter Fehler"}",
				)
			}
			// Returning here skips monitoring and the final summary, so orders already placed keep
			// whatever status they last had.
			return@coroutineScope
		}

		// Monitor all orders until the broker acknowledges each — in parallel.
		if (placed.isNotEmpty()) {
			mutableState.update { it.copy(message = "Warte auf Rückmeldung der Börse…") }
			// Each order is monitored in its own coroutine; awaitAll waits for all of them, each
			// bounded by ACK_TIMEOUT, so this step takes at most about 30 seconds.
			placed.map { p ->
				async {
					val finalStatus = monitorUntilAcknowledged(p.initialState)
					upsertResult(p.symbol, p.assetKey, p.account, finalStatus)
				}
			}.awaitAll()
		}

		// Read after every monitor finished, so the summary covers cancels, placement failures and
		// final broker statuses together.
		val results = mutableState.value.orderResults
		val hasErrors = results.any { it.status.isError }
		mutableState.update {
			it.copy(
				status = if (hasErrors) StrategyStatus.Error else StrategyStatus.Success,
				message = buildSummary(results),
			)
		}
	}

	/**
	 * Resolves an [EquityGrowthSystemAction.Open] into an [OrderType]: a market order, or a
	 * limit at today's opening price (if requested) or at the action's limit price.
	 * A limit without any price is an error.
	 */
	private suspend fun orderTypeOf(action: EquityGrowthSystemAction.Open): OrderType = when (action.type) {
// @formatter:off
		TitanOrderType.MKT -> OrderType.Market

		TitanOrderType.LMT -> when {
			// The opening price takes precedence over a given limit price when both are set.
			action.resolveOpenPrice -> {
				val openPrice = resolveOpenPrice(contractOf(action.assetKey))
					?: error("Heutiger Eröffnungspreis für ${action.assetKey} nicht verfügbar")
				OrderType.Limit(openPrice)
			}
			// The non-null assertion is needed because limitPrice is a property of another class
			// and cannot be smart-cast.
			action.limitPrice != null -> OrderType.Limit(action.limitPrice!!)
			else -> error("LMT-Order ohne Limitpreis für ${action.assetKey}")
		}
		// @formatter:on
	}

	/** Opening price of the current session for [contract], or null after [OPEN_PRICE_TIMEOUT]. */
	private suspend fun resolveOpenPrice(contract: Contract): XBigNum? =
		withTimeoutOrNull(OPEN_PRICE_TIMEOUT) { openPriceOf(contract) }

	/**
	 * Persists the order for one entry action (with a Titan trade if [tradeRef] is set),
	 * hands it to the broker and records it in [placed]. Failures are recorded as
	 * [TitanOrderStatus.Failed].
	 */
	private suspend fun placeOrder(
		row: EquityGrowthSystemRow,
		assetKey: String,
		size: XBigNum,
		orderType: OrderType,
		tradeRef: String?,
		accountId: String?,
		transmit: Boolean,
		placed: MutableList<Placed>,
	) {
		val contract = contractOf(assetKey)
		// A fresh random 32-character key per order, so two orders for the same contract never
		// collide in storage.
		val orderAssetKey = randomStringByKotlinRandom(32)
		val order = Order(
			contract = contract,
			size = size,
			type = orderType,
			assetKey = orderAssetKey,
		)
		// Pending is recorded before persisting so that a failure in any later step replaces it
		// with Failed rather than leaving no entry.
		upsertResult(row.symbol, row.assetKey, accountId, TitanOrderStatus.Pending)
		try {
			if (tradeRef != null) {
				CreateTradeAndOrderCmd(
					{ findOrCreateTitanStrategy() },
					{ strategy ->
						FindOrCreateTradeCmd(
							{ firstTradeOrder ->
								firstTradeOrder
									.state.ne(TradeState.ARCHIVED)
									.strategy.eq(strategy)
									.genericContainer.uuid.`in`(
										titanValueContainers(EquityGrowthSystemStrategy.TRADE_TITAN_SYMBOL, contract.symbol)
									)
									.genericContainer.uuid.`in`(
										titanValueContainers(EquityGrowthSystemStrategy.TRADE_TITAN_TRADE_REF, tradeRef)
									)
									.setMaxRows(1)
								// The account filter is added only when an account is given;
								// without one, a trade from any account with the same symbol and
								// trade ref can match.
								if (accountId != null) {
									firstTradeOrder.genericContainer.uuid.`in`(
										titanValueContainers(EquityGrowthSystemStrategy.TRADE_TITAN_ACCOUNT, accountId)
									)
								}
							},
							{ trade ->
								trade.name = "Titan ${contract.symbol}"
								trade.titanSymbol = contract.symbol
								trade.titanTradeRef = tradeRef
								trade.titanAccount = accountId
							},
							strategy,
							TRADE_NAME,
							true,
							"autocreated ${now()}",
						).execute().trade
					},
					arrayOf(orderAssetKey to OrderTextFormat.format(order)),
					accountId,
				).execute()
			} else {
				CreateOrderCmd(
					arrayOf(orderAssetKey to OrderTextFormat.format(order)),
					accountId,
				).execute()
			}
			// Placing happens only after the order is persisted, so a placed order always has a
			// stored record; a failure while persisting means nothing is sent to the broker.
			val initialState = order.place(accountId, transmit)
			placed.add(Placed(row.symbol, row.assetKey, accountId, initialState))
		} catch (e: Exception) {
			upsertResult(row.symbol, row.assetKey, accountId, TitanOrderStatus.Failed(e.message ?: "Unbekannter Fehler"))
		}
	}

	private fun contractOf(assetKey: String): Contract {
		// The key must split into at least three parts, symbol_secType_currency, or destructuring
		// throws; extra parts are ignored. Only "STK" maps to a contract, any other type is an
		// error.
		val (symbol, secType, currency) = assetKey.split("_")
		return when (secType) {
// @formatter:off
            "STK" -> Stock(symbol, currency)
            // @formatter:on
			else -> error("Unbekannter SecType $secType")
		}
	}

	/**
	 * Polls every [POLL_INTERVAL] until the order starting at [initial] reaches a state
	 * the broker has acknowledged; fails after [ACK_TIMEOUT].
	 */
	private suspend fun monitorUntilAcknowledged(initial: OrderState): TitanOrderStatus {
		// The timeout covers the whole polling loop, not a single refresh; at 250 ms per poll that
		// is about 120 refreshes before Failed is returned.
		val resolved = withTimeoutOrNull(ACK_TIMEOUT) {
			var current = initial
			var status = classify(current)
			// Only Pending keeps the loop going; every other state ends it, including Active,
			// which counts as acknowledged.
			while (status == null) {
				delay(POLL_INTERVAL)
				current = current.refresh()
				status = classify(current)
			}
			status
		}
		return resolved ?: TitanOrderStatus.Failed("Keine Rückmeldung der Börse innerhalb von ${ACK_TIMEOUT.inWholeSeconds}s")
	}

	/** Maps a broker [OrderState] to a [TitanOrderStatus]; null while the order is still pending. */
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
	 * Updates the per-assetKey list. If an entry for [assetKey] already exists,
	 * it is replaced (e.g. Pending → Failed) unless it already holds an error, which is kept;
	 * otherwise it is appended.
	 */
	private fun upsertResult(symbol: String, assetKey: String, account: String?, status: TitanOrderStatus) {
		val result = TitanOrderResult(symbol, assetKey, account, status)
		mutableState.update { state ->
			val existing = state.orderResults.any { it.assetKey == assetKey }
			val updated = if (existing) {
				state.orderResults.map { if (it.assetKey == assetKey && !it.status.isError) result else it }
			} else {
				state.orderResults + result
			}
			state.copy(orderResults = updated)
		}
	}

	private fun buildSummary(results: List<TitanOrderResult>): String {
		if (results.isEmpty()) return "Keine Aktionen ausgeführt."
		return results.joinToString("\n") { rec ->
			val detail = when (val s = rec.status) {
// @formatter:off
                is TitanOrderStatus.Rejected -> ": ${s.reason}"
                is TitanOrderStatus.Failed -> ": ${s.reason}"
                else -> ""
                // @formatter:on
			}
			"${rec.symbol}: ${rec.status.label}$detail"
		}
	}

	/**
	 * An order handed to the broker; [initialState] is the state returned on placing it.
	 */
	private data class Placed(
		val symbol: String,
		val assetKey: String,
		val account: String?,
		val initialState: OrderState,
	)

	companion object {
		private val POLL_INTERVAL: Duration = 250.milliseconds
		private val ACK_TIMEOUT: Duration = 30.seconds
		private val OPEN_PRICE_TIMEOUT: Duration = 15.seconds
		private val CANCEL_TIMEOUT: Duration = 10.seconds

		/** Name of the strategy row Titan trades are tied to. */
		const val STRATEGY_NAME: String = "Titan"
		const val STRATEGY_IDENT: String = "titan"
		private const val TRADE_NAME: String = "Titan"

		/**
		 * Capital tiers are absolute amounts; scale limits derive from them relative to this norm,
		 * e.g. 50000 / 25000 = 2.0.
		 */
		val NORM_CAPITAL: XBigNum = 25000.toXBigNum()
		val MAX_CAPITAL_TIER_S: XBigNum = 50000.toXBigNum()
		val MAX_CAPITAL_TIER_M: XBigNum = 100000.toXBigNum()
		val MAX_CAPITAL_TIER_L: XBigNum = 250000.toXBigNum()

		const val GENERIC_CONTEXT_STRATEGY_TITAN: String = "STRATEGY_TITAN"
		const val TRADE_TITAN_SYMBOL: String = "TRADE_TITAN_SYMBOL"
		const val TRADE_TITAN_TRADE_REF: String = "TRADE_TITAN_TRADE_REF"
		const val TRADE_TITAN_ACCOUNT: String = "TRADE_TITAN_ACCOUNT"
		const val STRATEGY_TITAN_CAPITAL_REF: String = "STRATEGY_TITAN_CAPITAL_REF"

		/** Error text if [capital] exceeds [maxCapital]; null if within the limit or unlimited. */
		fun capitalLimitError(capital: XBigNum, maxCapital: XBigNum?): String? =
			if (maxCapital == null) {
				null
			} else if (capital > maxCapital) {
				"Reserviertes Kapital übersteigt das Lizenz-Limit von %,.0f.".format(maxCapital.toDouble())
			} else {
				null
			}

		/** Error text if [scale] exceeds the scale allowed by [maxCapital] relative to [NORM_CAPITAL]. */
		fun scaleLimitError(scale: Double, maxCapital: XBigNum?): String? {
			if (maxCapital == null) return null
			// With NORM_CAPITAL 25000 and a limit of 100000 the allowed scale is 4.0; a scale of
			// 4.0 passes, 4.1 fails.
			val maxScale = maxCapital.toDouble() / NORM_CAPITAL.toDouble()
			return if (scale > maxScale) {
				"Skalierungsfaktor übersteigt das Lizenz-Limit von %.1f.".format(maxScale)
			} else {
				null
			}
		}

		/**
		 * Stored as a generic value in the container of the strategy under the Titan context and
		 * capital key; the container is created on first use.
		 */
		var StrategyDB.capital: XBigNum? by GenericBigNumProperty<StrategyDB>(
			{ it.genericContainer },
			{ GenericContainerDB(it) },
			GENERIC_CONTEXT_STRATEGY_TITAN,
			STRATEGY_TITAN_CAPITAL_REF,
		)

		/**
		 * These three values are what titanValueContainers matches on, so a trade is found again
		 * only if its symbol, trade ref and account were written through these properties.
		 */
		private var TradeDB.titanSymbol: String? by GenericStringProperty<TradeDB>(
			{ it.genericContainer },
			{ GenericContainerDB(it) },
			GENERIC_CONTEXT_STRATEGY_TITAN,
			TRADE_TITAN_SYMBOL,
		)

		private var TradeDB.titanTradeRef: String? by GenericStringProperty<TradeDB>(
			{ it.genericContainer },
			{ GenericContainerDB(it) },
			GENERIC_CONTEXT_STRATEGY_TITAN,
			TRADE_TITAN_TRADE_REF,
		)

		private var TradeDB.titanAccount: String? by GenericStringProperty<TradeDB>(
			{ it.genericContainer },
			{ GenericContainerDB(it) },
			GENERIC_CONTEXT_STRATEGY_TITAN,
			TRADE_TITAN_ACCOUNT,
		)

		/** Sub-query selecting the containers whose Titan value [key] equals [value]. */
		private fun titanValueContainers(key: String, value: String): Query<GenericValueDB> =
			QGenericValueDB()
				.context.eq(GENERIC_CONTEXT_STRATEGY_TITAN)
				.key.eq(key)
				.stringValue.eq(value)
				.select("container.uuid")
				.query()

		/**
		 * Matched by ident, not by name, so renaming the strategy does not create a second one.
		 */
		fun findOrCreateTitanStrategy(): StrategyDB =
			FindOrCreateStrategyCmd(
				{ it.ident.eq(STRATEGY_IDENT) },
				{ it.ident = STRATEGY_IDENT },
				STRATEGY_NAME,
				"autocreated ${now()}",
			).execute().strategy
	}
}
