/*
 * Screens upcoming earnings announcements for an options setup and lets the user stage a put
 * calendar spread on one of them. The search button runs check, which fills the observable
 * earnings list on the FX thread and launches checkSetup and searchATMCalendarLegs for each row in
 * the pane's own coroutine scope. Those tasks write their results back into the row's
 * EarningsResult through fx. Once the selected row has long and short legs set, they feed both the
 * external builder link and transmitTrade. runningProperty is shared by the search and order
 * actions and is reset in finally blocks, the whole pane is disabled while the active market is
 * missing or unhealthy, and close cancels any outstanding work.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toString
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.earningswhispers.EarningsData
import com.weldenor.trading.earningswhispers.EarningsWhispersClient
import com.weldenor.trading.earningswhispers.ReleaseTime
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.converter.NumberNoGroupConverter
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.view.common.addOrderDisclaimer
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.addDeskAccountComboBox
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty

import java.io.Closeable

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

import org.tbee.javafx.scene.layout.MigPane

/**
 * The pane is its own CoroutineScope, built on a SupervisorJob, so one failing per-symbol task
 * does not cancel its siblings or the scope. catchWithLogging is added to the context to handle
 * uncaught failures.
 */
class EarningsVolaEdgePane : MigPane("fill", "[]", "[][]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), Closeable {

	/**
	 * Attached as orderRef to each entry order that transmitTrade places.
	 */
	private val orderRef = "ARGON_EARNINGS-VOLA-EDGE_ENTRY"

	/**
	 * Holds one option's ask price and implied volatility. checkSetup pairs a call and a put of
	 * this type into a straddle.
	 */
	internal data class QuoteWithIv(val price: XBigNum, val iv: Double)

	internal val runningProperty = SimpleBooleanProperty(false)
	internal val quantityProperty = SimpleIntegerProperty(1)
	internal val deskSelection = AccountChoice(this@EarningsVolaEdgePane)
	private val description = SimpleStringProperty()
	/**
	 * Mutated only inside fx blocks in this class, so the table bound to it is only touched on the
	 * FX thread.
	 */
	private val earnings: ObservableList<EarningsResult> = FXCollections.observableList(ArrayList<EarningsResult>())

	init {
		/**
		 * The pane is disabled when there is no active market or the active market reports itself
		 * unhealthy.
		 */
		disableProperty().bindFlow(
			ConnectionManager.activeMarket.value
		) { dm -> dm == null || !dm.healthy }

		addButton(constraints = "span 2, wrap") {
			i18nText("earningsVolaEdge.search.button")
			setOnAction {
				runningProperty.value = true
				// check resets runningProperty in its own finally block, so the search button is
				// enabled again even if the search throws.
				launch { check() }
			}
			disableProperty().bind(runningProperty)
		}

		val earningsTable = addTableView(earnings, "grow, push, span 2, wrap") {
			addColumn(cellValueFactory = { SimpleStringProperty(it.value.earnings.ticker) }) { textProperty().bind(strategyText("earningsVolaEdge.symbol.column")) }
			// After the ISO date, the cell shows the period from today's New York date to the
			// earnings date, as produced by LocalDate.minus.
			addColumn(cellValueFactory = { SimpleStringProperty(it.value.earnings.date.toString("yyyy-MM-dd") + " (${it.value.earnings.date.minus(today(newYorkTimezone))})") }) { textProperty().bind(strategyText("earningsVolaEdge.date.column")) }
			addColumn(cellValueFactory = { SimpleStringProperty(it.value.earnings.releaseTime.name) }) { textProperty().bind(strategyText("earningsVolaEdge.time.column")) }
			// Each cell binding recomputes when its value property changes and shows the OK flag
			// followed by the raw value and its threshold text.
			addColumn(cellValueFactory = { Bindings.createStringBinding({ "${it.value.iv30Rv30OK.value} (${it.value.iv30Rv30Property.value} >= 1.25)" }, it.value.iv30Rv30Property) }) { textProperty().bind(strategyText("earningsVolaEdge.ivRv.column")) }
			addColumn(cellValueFactory = { Bindings.createStringBinding({ "${it.value.tsSlope045OK.value} (${it.value.tsSlope045Property.value} <= -0.00406)" }, it.value.tsSlope045Property) }) { textProperty().bind(strategyText("earningsVolaEdge.termStructure.column")) }
			addColumn(cellValueFactory = { Bindings.createStringBinding({ "${it.value.avgVolumeOK.value} (${it.value.avgVolumeProperty.value} >= 1500000)" }, it.value.avgVolumeOK) }) { textProperty().bind(strategyText("earningsVolaEdge.volume.column")) }
		}

		addSeparator("growx, span 2, wrap")

		addLabel(constraints = "span 2, split 2") {
			i18nText("earningsVolaEdge.quantity.label")
		}
		addTextField("", constraints = "growx, wrap") {
			// Bidirectional, so a typed quantity flows into quantityProperty, which the
			// place-order action reads.
			textProperty().bindBidirectional(quantityProperty, NumberNoGroupConverter(null))
		}

		addLabel(constraints = "span 2, split 2") {
			i18nText("earningsVolaEdge.account.label")
		}
		addDeskAccountComboBox(deskSelection, "growx, wrap")

		addButton(constraints = "wrap") {
			i18nText("earningsVolaEdge.openOptionStrat.button")
			setOnAction { openInOptionStrat(earningsTable.selectionModel.selectedItem) }
			disableProperty().bind(earningsTable.selectionModel.selectedItemProperty().isNull)
		}

		addOrderDisclaimer()

		addButton(constraints = "gap top 10, span 2, split 2") {
			i18nText("earningsVolaEdge.placeOrder.button")
			setOnAction {
				runningProperty.value = true
				launch {
					try {
						// Takes the desk currently emitted by the selection flow. A missing desk
						// or selection returns early, and the finally block still clears
						// runningProperty.
						val desk = deskSelection.value.first() ?: return@launch
						val er = earningsTable.selectionModel.selectedItem ?: return@launch
						transmitTrade(desk, er, quantityProperty.value)
					} finally {
						fx {
							runningProperty.value = false
						}
					}
				}
			}
			// Turns the desk flow into a property so the disable binding can observe desk changes.
			val deskProperty = deskSelection.value.toProperty()
			disableProperty().bind(
				Bindings.createBooleanBinding(
					{ earningsTable.selectionModel.selectedItem == null || deskProperty.value.let { it == null || it.orders == null || !it.healthy } },
					earningsTable.selectionModel.selectedItemProperty(),
					deskProperty
				)
			)
		}

		addSeparator("growx, span 2, wrap")

		addLabel(constraints = "span 2, wrap") {
			textProperty().bind(description)
		}
	}

	internal suspend fun check() {
		try {
			EarningsWhispersClient().use { ewc ->
				fx {
					earnings.clear()
				}
				// From today's announcements, only confirmed ones released after the market close
				// are kept.
				val earningsToday = ewc.fetchEarnings(today())
					.filter { it.confirmInstant != null }
					.filter { it.releaseTime == ReleaseTime.AFTER_MARKET }
				// first of the next five days with confirmed pre-market earnings
				var earningsTomorrow = listOf<EarningsData>()
				// For example, if day +1 has no confirmed pre-market release and day +2 has three,
				// those three are used. If none of the five days has one, the list stays empty.
				for (i in 1..5) {
					val earningsNext = ewc.fetchEarnings(today().plus(i, DateTimeUnit.DAY))
						.filter { it.releaseTime == ReleaseTime.BEFORE_MARKET }
						.filter { it.confirmInstant != null }
					if (earningsNext.isEmpty()) continue
					earningsTomorrow = earningsNext
					break
				}
				// The market is checked once, after the list has been cleared. An error here
				// leaves the table empty and still reaches the finally block.
				val market = ConnectionManager.activeMarket.value.value?.takeIf { it.healthy } ?: error("kein gesunder Market")
				for (earning in earningsToday + earningsTomorrow) {
					val earningsResult = EarningsResult(earning)
					fx {
						earnings.add(earningsResult)
					}
					// Both tasks run concurrently on the pane scope and are not awaited by check,
					// so runningProperty goes false before they finish.
					launch { checkSetup(market, earningsResult) }
					launch { searchATMCalendarLegs(market, earningsResult) }
				}
			}
		} finally {
			fx {
				runningProperty.value = false
			}
		}
	}

	/**
	 * Gathers an ATM straddle quote and an averaged IV per filtered expiration for one symbol,
	 * builds the term structure from them, and hands everything to the row on the FX thread.
	 */
	internal suspend fun checkSetup(market: Market, er: EarningsResult) {
		val stock = Stock.fromSymbol(er.earnings.ticker)
		val catalog = market.catalog ?: error("Market ohne Optionskatalog")
		val price = (market.prices.getPrice(stock)?.price ?: error("no underlying price"))
		val dailyCandlesLast3Month = market.prices.getCandles(CandleRequest(stock, CandleSize.D1, from = now().minus(3, DateTimeUnit.MONTH, newYorkTimezone), to = now(), rthOnly = true))
		val expirationsAll = catalog.getOptionTradingClasses(stock).flatMap { catalog.getOptionExpirations(it) }.map { it.expiration }.distinct()
		val expirations = expirationsAll.filterDates()
		val strikes = catalog.getOptionStrikes(stock)
		// The four strikes nearest the underlying price, nearest first. With price 101.3 and
		// strikes 95, 100, 102, 105, 110, this gives 102, 100, 105, 95.
		val atmStrikes = strikes
			.map { it to (it - price).abs() }
			.sortedBy { (_, diff) -> diff }
			.take(4)
			.map { (strike, _) -> strike }
		// Expirations are queried in parallel. For each, the first near strike with both a call
		// and a put listed is chosen, even if its quotes later fail.
		val exp2Strike2Price = expirations.map { expiration ->
			async {
				val options = market.catalog.getOptions(underlying = stock, expiration = expiration)
				expiration to atmStrikes.firstNotNullOfOrNull { strike ->
					val call = options.firstOrNull { it.strike == strike && it.right == Right.CALL }
					val put = options.firstOrNull { it.strike == strike && it.right == Right.PUT }
					if (call == null || put == null) null
					else strike to (runCatching { quoteWithIv(market, call) }.getOrNull() to runCatching { quoteWithIv(market, put) }.getOrNull())
				}
			}
		}.awaitAll().filter { it.second?.second?.let { (c, p) -> c != null && p != null } == true }

		val dtes = exp2Strike2Price.map { (expiration, _) -> today(newYorkTimezone).daysUntil(expiration) }
		// IV per expiration is the mean of the call and put implied volatilities.
		val ivs = exp2Strike2Price.map { (_, pair) ->
			pair!!.second.let { (c, p) -> (c!!.iv + p!!.iv) / 2.0 }
		}
		// The straddle price is call ask plus put ask of the first remaining expiration. If no
		// expiration survived, checkSetup fails.
		val straddle = exp2Strike2Price.firstOrNull()?.second?.let {
			it.second.first!!.price + it.second.second!!.price
		} ?: error("keine preise gefunden")
		val termSpline = buildTermStructure(dtes, ivs)

		fx {
			er.applySetup(
				termSpline,
				dailyCandlesLast3Month,
				dtes,
				straddle,
				price
			)
		}
	}

	/**
	 * Quote of [option] together with its implied volatility.
	 */
	internal suspend fun quoteWithIv(market: Market, option: Option): QuoteWithIv = coroutineScope {
		// Uses the ask, not a mid price. A missing quote or greeks throws, which callers catch via
		// runCatching.
		val ask = market.prices.getBidAsk(option)?.ask ?: error("no quote for $option")
		val iv = market.prices.getOptionGreeks(option)?.impliedVolatility ?: error("no implied volatility for $option")

		QuoteWithIv(ask, iv.toDouble())
	}

	/**
	 * Picks the expirations nearest 30 and 60 days and one put strike listed in both, then stores
	 * them as the row's calendar legs.
	 */
	internal suspend fun searchATMCalendarLegs(market: Market, er: EarningsResult) {
		val stock = Stock.fromSymbol(er.earnings.ticker)
		val catalog = market.catalog ?: error("Market ohne Optionskatalog")
		val prices = market.prices
		val price = (prices.getPrice(stock)?.price ?: error("no underlying price"))
		val expirationsAll = catalog.getOptionTradingClasses(stock).flatMap { catalog.getOptionExpirations(it) }.map { it.expiration }.distinct()

		val today = today(newYorkTimezone)
		val expirationsAll2DTE = expirationsAll.map { it to today.daysUntil(it) }
		expirationsAll2DTE.forEach { println("${it.first}: ${it.second}") }
		// expirations closest to 30 days and, after that one, closest to 60 days
		val dateNear30 = expirationsAll2DTE.minByOrNull { (date, dte) -> abs(dte - 30) } ?: error("no expiration")
		// Only expirations strictly after the 30-day pick are candidates. From the example, 59
		// wins over 66 (distance 1 versus 6). If none is later, it throws.
		val dateNear60 = expirationsAll2DTE.filter { it.first > dateNear30.first }.minByOrNull { (date, dte) -> abs(dte - 60) } ?: error("no expiration")

		// the ten put strikes nearest to the underlying price per expiration
		val strikes30 = catalog.getOptions(
			underlying = stock,
			expiration = dateNear30.first,
			right = Right.PUT
		).map { it.strike }.sortedBy { (it - price).abs() }.take(10)
		val strikes60 = catalog.getOptions(
			underlying = stock,
			expiration = dateNear60.first,
			right = Right.PUT
		).map { it.strike }.sortedBy { (it - price).abs() }.take(10)

		// Keeps only strikes that are among the ten nearest for both expirations, so both legs can
		// use the same strike.
		val strikes30And60 = strikes30.intersect(strikes60.toSet())
		// For example, with price 50.4 and common strikes 49, 50 and 52, strike 50 is chosen.
		val strike = strikes30And60.minByOrNull { (it - price).abs() } ?: error("no strike")

		fx {
			er.applyCalendarLegs(stock, dateNear30, strike, dateNear60)
		}
	}

	/**
	 * Builds a put calendar link from the row's legs. The long leg is written with a leading dot,
	 * the short leg with a minus and dot, each with a yyMMdd expiration and the strike at minimal
	 * scale. Nothing happens unless both legs are set.
	 */
	private fun openInOptionStrat(er: EarningsResult) {
		val stock = Stock.fromSymbol(er.earnings.ticker)
		if (er.short == null) return
		if (er.long == null) return
		val url =
			"https://optionstrat.com/build/calendar-put-spread/${stock.symbol}/.${er.long?.underlying?.symbol}${
				er.long?.expiration?.toString("yyMMdd")
			}P${er.long?.strike?.toMinScale()},-.${er.short?.underlying?.symbol}${er.short?.expiration?.toString("yyMMdd")}P${er.short?.strike?.toMinScale()}"
		openURL(url)
	}

	/**
	 * Returns without placing anything if either leg is missing or the desk has no order manager.
	 */
	internal suspend fun transmitTrade(desk: Desk, er: EarningsResult, size: Int) {
		if (er.long == null) return
		if (er.short == null) return
		val orderManager: IOrderManager = desk.orders ?: return

		// The order quantity is the size, so with legs +1 long and -1 short a size of 2
		// gives 2 units of the spread, buying the long-dated leg and selling the short-dated one
		// per unit.
		val quantity = size.toXBigNum()
		// The limit price passed is zero.
		val orderType = OrderType.Limit(XBigNum.ZERO)
		val algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT)
		// A leg ratio of one long to one short makes each unit of quantity one spread.
		val legs = listOf(
			Leg(1, er.long!!),
			Leg(-1, er.short!!)
		)

		// Places a single order on the desk's account, with transmit passed as false.
		orderManager.place(
			orderTree = OrderTree.Single(
				Order(
					legs = legs,
					quantity = quantity,
					orderType = orderType,
					algoStrategy = algoStrategy,
					orderRef = orderRef
				)
			),
			accountId = desk.accountNumber,
			transmit = false
		)
	}

	/**
	 * Cancelling the scope also cancels any running search, setup or leg tasks.
	 */
	override fun close() {
		cancel()
	}
}
