/*
 * Places broker orders for EGS rows and keeps a per-asset record of each order's outcome in a
 * state flow. placeOrder builds the contract from an asset key and marks the asset Pending. It
 * stores the order text, attached to a Titan trade when a trade ref is given, and hands the order
 * to the order manager, collecting the first broker state in a Placed list. Any failure turns the
 * asset's entry into Failed. orderTypeOf chooses a market or limit price, and
 * monitorUntilAcknowledged and classify turn broker states into result statuses. upsertResult is
 * the one writer of orderResults, which are keyed by asset key.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.cmd.CreateOrderCmd
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.generic.GenericBigNumProperty
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.strategy.state.EgsMessage
import com.weldenor.trading.lot.business.strategy.state.EgsOrderResult
import com.weldenor.trading.lot.business.strategy.state.EgsOrderStatus
import com.weldenor.trading.lot.business.strategy.state.EgsStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import mu.KotlinLogging

class EgsStrategy {

	/**
	 * Every change to orderResults goes through upsertResult, which uses an atomic update on this
	 * flow.
	 */
	private val _state = MutableStateFlow(EgsStrategyState())

	val state: MutableStateFlow<EgsStrategyState>
		get() = _state

	/**
	 * coroutineScope suspends until every coroutine started in its scope has finished, and a
	 * failure in one of them cancels the others.
	 */
	suspend fun execute(
		desk: Desk,
		rows: List<EgsRow>,
		transmit: Boolean,
		cancelOrder: suspend (orderId: String) -> Unit,
	): Unit = coroutineScope {
		executeBlock(
			desk = desk,
			rows = rows,
			cancelOrder = cancelOrder,
			transmit = transmit,
		)
	}

	internal suspend fun orderTypeOf(desk: Desk, action: EgsAction.Open): OrderType {
		// A missing open price or limit price throws EgsMessageException, and typedFailure turns
		// it back into the typed EgsMessage.
		when (action.type) {
			EgsOrderType.MKT -> return OrderType.Market
			EgsOrderType.LMT -> {
				if (action.resolveOpenPrice) {
					val contract = contractOf(action.assetKey)
					val openPrice = resolveOpenPrice(desk, contract)
						?: throw EgsMessageException(EgsMessage.OpenPriceUnavailable(action.assetKey))
					return OrderType.Limit(openPrice)
				} else {
					return OrderType.Limit(
						action.limitPrice
							?: throw EgsMessageException(EgsMessage.LimitOrderWithoutLimitPrice(action.assetKey))
					)
				}
			}
		}
	}

	private suspend fun resolveOpenPrice(desk: Desk, contract: Contract): XBigNum? {
		// After 15 seconds without an open price this yields null, and orderTypeOf reports that as
		// OpenPriceUnavailable.
		return withTimeoutOrNull(OPEN_PRICE_TIMEOUT) {
			desk.awaitOpenPrice(contract)
		}
	}

	internal suspend fun placeOrder(
		row: EgsRow,
		assetKey: String,
		size: XBigNum,
		orderType: OrderType,
		tradeRef: String?,
		accountId: String?,
		transmit: Boolean,
		placed: MutableList<Placed>,
		orders: IOrderManager,
	) {
		val contract = contractOf(assetKey)
		// The random 32-character orderRef is the key under which the order text is stored, so the
		// `!!` below cannot fail.
		val order = Order(contract, size, orderType, orderRef = randomStringByKotlinRandom(32))
		// Pending is written before anything is stored, so the asset appears in the results even
		// if a later step fails; the catch block then overwrites it with Failed.
		upsertResult(row.symbol, row.assetKey, accountId, EgsOrderStatus.Pending)
		try {
			if (tradeRef != null) {
				// For example, titanRef("U1", "SAP", "x7") gives "titan:U1:SAP:x7", and a null
				// account gives "titan::SAP:x7".
				val ref = titanRef(accountId, contract.symbol, tradeRef)
				CreateTradeAndOrderCmd(
					{ findOrCreateTitanStrategy() },
					{ strategy ->
						FindOrCreateTradeCmd(
							{
								// The lookup looks for a non-archived trade of the Titan strategy
								// with exactly this ref, limited to one row; a newly created trade
								// gets the same name and ref.
								it.state.ne(TradeState.ARCHIVED).strategy.eq(strategy).ref.eq(ref)
									.setMaxRows(1)
							},
							{ trade ->
								trade.setName( "$TRADE_NAME ${contract.symbol}" )
								trade.setRef(ref)
							},
							strategy,
							TRADE_NAME,
							true,
							"autocreated ${now()}",
						).execute().trade
					},
					orders = arrayOf(order.orderRef!! to OrderTextFormat.format(order)),
					account = accountId,
				).execute()
			} else {
				// Order ohne Trade
				CreateOrderCmd(
					orders = arrayOf(order.orderRef!! to OrderTextFormat.format(order)),
					account = accountId,
				).execute()
			}
			val orderTree = OrderTree.Single(order)
			// The order text is stored before this call. If the manager has no state for the order
			// afterwards, the error is caught below and recorded as a raw Failed message.
			val tracked = orders.place(orderTree, accountId, transmit)
			val initialState =
				tracked.getState(order) ?: error("Order-Manager hat keinen Zustand für die Order geliefert")
			placed += Placed(row.symbol, row.assetKey, accountId, initialState)
		} catch (exception: Exception) {
			// A cancellation is not logged as an error, but the Failed result is still written.
			if (exception !is CancellationException) {
				logger.error(exception) { "EGS: Order für ${row.symbol} konnte nicht platziert werden" }
			}
			upsertResult(row.symbol, row.assetKey, accountId, EgsOrderStatus.Failed(exception.typedFailure()))
		}
	}

	/** Typisierte Meldung aus einer [EgsMessageException] oder roher Text aus allen anderen Fehlern. */
	internal fun Exception.typedFailure(): StrategyMessage =
		when (this) {
			is EgsMessageException -> typedMessage
			else -> message?.let { StrategyMessage.Raw(it) } ?: EgsMessage.UnknownError
		}

	/**
	 * Returns the trailing id shared by all running Titan trade refs for this account and symbol.
	 * With the refs "titan:U1:SAP:a" twice it gives "a"; adding "titan:U1:SAP:b" gives null, as
	 * does an empty list. The trailing colon keeps "SAP" from matching "SAPX".
	 */
	internal fun findRunningTradeRef(symbol: String, accountId: String?): String? {
		return QTradeDB()
			.state.ne(TradeState.ARCHIVED)
			.strategy.eq(findOrCreateTitanStrategy())
			.ref.startsWith( "$STRATEGY_IDENT:${accountId ?: ""}:$symbol:" )
			.findList()
			.mapNotNull { it.getRef()?.substringAfterLast(':') }
			.distinct()
			.singleOrNull()
	}

	internal fun contractOf(assetKey: String): Contract {
		// The asset key has the form SYMBOL_SECTYPE_CURRENCY, so "SAP_STK_EUR" becomes
		// Stock("SAP", "EUR"). With fewer than three parts the destructuring throws
		// IndexOutOfBoundsException, and any extra parts are ignored.
		val (symbol, secType, currency) = assetKey.split("_")
		return when (secType) {
			"STK" -> Stock(symbol, currency)
			else -> error("Unbekannter SecType $secType")
		}
	}

	/**
	 *  Beobachtet den Zustand einer platzierten Order bis zu einem Ergebnis.
	 *  Antwortet der Broker nicht innerhalb von [ACK_TIMEOUT] -> [EgsOrderStatus.Failed]
	 */
	internal suspend fun monitorUntilAcknowledged(
		orderManager: IOrderManager,
		initial: OrderState,
	): EgsOrderStatus {
		// If no acknowledgement arrives within 30 seconds, the null result becomes
		// Failed(NoExchangeResponse(30)).
		return withTimeoutOrNull(ACK_TIMEOUT) {
			orderManager.awaitAcknowledgement(initial, this@EgsStrategy)
		} ?: EgsOrderStatus.Failed(EgsMessage.NoExchangeResponse(ACK_TIMEOUT.inWholeSeconds))
	}

	/**
	 *  Übersetzt den Zustand einer Order ins Protokollergebnis, siehe [EgsOrderStatus]
	 *  null heißt: noch offen
	 */
	internal fun classify(orderState: OrderState): EgsOrderStatus? =
		when (orderState) {
			is OrderState.Pending ->
				null
			is OrderState.Filled ->
				EgsOrderStatus.Filled
			is OrderState.PartiallyFilled ->
				EgsOrderStatus.Filled
			is OrderState.PartiallyCancelled ->
				EgsOrderStatus.Cancelled
			is OrderState.Cancelled ->
				EgsOrderStatus.Cancelled
			is OrderState.Active ->
				EgsOrderStatus.Working
			is OrderState.NotTransmitted ->
				EgsOrderStatus.NotTransmitted
			is OrderState.Rejected ->
				EgsOrderStatus.Rejected(orderState.reason)
			is OrderState.NotFound ->
				EgsOrderStatus.Failed(EgsMessage.OrderNotFoundAtBroker)
		}

	/**
	 *  Ersetzt den Eintrag für [assetKey] in den Order-Ergebnissen oder hängt ihn an.
	 */
	internal fun upsertResult(
		symbol: String,
		assetKey: String,
		account: String?,
		status: EgsOrderStatus,
	) {
		val entry = EgsOrderResult(
			symbol = symbol,
			assetKey = assetKey,
			account = account,
			status = status,
		)
		// update may run the lambda more than once when another writer races it, so the lambda
		// only reads current and builds a new list.
		_state.update { current ->
			val exists = current.orderResults.any { it.assetKey == assetKey }
			// If the asset's only entry already has an error status, the map keeps it unchanged
			// and the new entry is dropped rather than appended.
			val updated = if (exists) {
				// Replacing in place keeps the original position of the entry in the list; an error
				// already recorded for the asset (e.g. a failed cancel) is kept.
				current.orderResults.map { if (it.assetKey == assetKey && !it.status.isError) entry else it }
			} else {
				// New assets go to the end, so the list keeps the order of their first upsert.
				current.orderResults + entry
			}
			current.copy(orderResults = updated)
		}
	}

	/**
	 *  Fehler mit typisierter [EgsMessage] als Grund; siehe [typedFailure].
	 */
	internal class EgsMessageException(val typedMessage: EgsMessage) : IllegalStateException()

	// Eine platzierte Order und ihr erster Zustand beim Order-Manager
	internal data class Placed(
		val symbol: String,
		val assetKey: String,
		val account: String?,
		val initialState: OrderState,
	)

	companion object {

		/**
		 * The display name of the strategy and of the trades it creates.
		 */
		const val STRATEGY_NAME = "Titan"

		/**
		 * The strategy's database ident, also the first segment of every Titan trade ref.
		 */
		const val STRATEGY_IDENT = "titan"

		private const val TRADE_NAME = STRATEGY_NAME

		// Ref-Form für Trades der EGS.
		fun titanRef(accountId: String?, symbol: String, strategyId: String): String =
			"$STRATEGY_IDENT:${accountId ?: ""}:$symbol:$strategyId"

		/**
		 * Looks up the strategy by ident and creates it with that ident if none exists. It runs on
		 * every placeOrder that has a tradeRef and on every findRunningTradeRef call.
		 */
		fun findOrCreateTitanStrategy(): StrategyDB =
			FindOrCreateStrategyCmd({
				it.ident.eq(STRATEGY_IDENT)
			}, {
				it.ident = STRATEGY_IDENT
			}, STRATEGY_NAME,
				"autocreated ${now()}",
			).execute().strategy

		internal val logger = KotlinLogging.logger {}
		/**
		 * Timeouts for the broker acknowledgement, the open-price wait and cancelling.
		 */
		private val ACK_TIMEOUT = 30.seconds
		private val OPEN_PRICE_TIMEOUT = 15.seconds
		internal val CANCEL_TIMEOUT = 10.seconds

		// Kapital des Musterdepots; Standard-Bemessungsgrundlage in scaleLimitViolation.
		val MUSTERDEPOT_CAPITAL = 100_000.toXBigNum()

		// Maximales Kapital je Stufe.
		val MAX_CAPITAL_TIER_S = 50_000.toXBigNum()
		/**
		 * Tier limits: S, M and L allow 50,000, 100,000 and 250,000 of capital.
		 */
		val MAX_CAPITAL_TIER_M = 100_000.toXBigNum()
		val MAX_CAPITAL_TIER_L = 250_000.toXBigNum()

		// Basiskapital je Stufe.
		val BASE_CAPITAL_TIER_S = 20_000.toXBigNum()
		/**
		 * Base capital for tiers S, M and L: 20,000, 50,000 and 100,000.
		 */
		val BASE_CAPITAL_TIER_M = 50_000.toXBigNum()
		val BASE_CAPITAL_TIER_L = 100_000.toXBigNum()

		/**
		 *  Liefert [EgsMessage.ScaleLimitExceeded], wenn [scale] den aus [maxCapital] / [baseCapital]
		 *  abgeleiteten Höchstwert übersteigt. `maxCapital = null` bedeutet keine Grenze.
		 */
		fun scaleLimitViolation(
			scale: Double,
			maxCapital: XBigNum?,
			baseCapital: XBigNum = MUSTERDEPOT_CAPITAL,
		): EgsMessage.ScaleLimitExceeded? {
			if (maxCapital == null) return null
			// With maxCapital 250,000 and the default base of 100,000, maxScale is 2.5. A scale of
			// 3.0 gives ScaleLimitExceeded("2.5"), while 2.5 gives null because the comparison is
			// strict. The format uses the default locale, so the decimal separator can be a comma.
			val maxScale = maxCapital.toDouble() / baseCapital.toDouble()
			return if (scale > maxScale) EgsMessage.ScaleLimitExceeded("%.1f".format(maxScale)) else null
		}

		/**
		 * The context and key under which a strategy's capital is kept in its generic container.
		 */
		const val GENERIC_CONTEXT_STRATEGY_TITAN = "STRATEGY_TITAN"
		const val STRATEGY_TITAN_CAPITAL_REF = "STRATEGY_TITAN_CAPITAL_REF"

		/**
		 * Reads and writes capital through the strategy's generic container; the second lambda
		 * builds a GenericContainerDB from the strategy.
		 */
		var StrategyDB.capital: XBigNum? by GenericBigNumProperty(
			{ it.genericContainer },
			{ GenericContainerDB(it) },
			GENERIC_CONTEXT_STRATEGY_TITAN,
			STRATEGY_TITAN_CAPITAL_REF,
		)

	}

}
