/*
 * Sets up a group of same-day index butterflies around the current price, records them, places
 * them, and then adds two vertical exit orders for each butterfly that fills. placeOrder drives
 * the whole run as one coroutine scope. It reports progress by replacing or copying the value in
 * the state flow, and it sends rejection alerts through a separate shared flow. Each run first
 * saves its strategy, trade and order texts through CreateTradeAndOrderCmd and only then places
 * the orders with the broker. Exit orders are saved under the same strategy and trade, again
 * before they are placed.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.strategy.state.MagicMahomesMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import mu.KotlinLogging
import kotlin.time.Duration.Companion.seconds

/**
 * The constructor properties are mutable and are read only when placeOrder runs. The entry window
 * is read as a New York time of day. targetEntryCredit becomes a negated limit price and
 * targetExitDebitPrice sets the exit limits.
 */
class MagicMahomesStrategy(
    var underlying: Underlying = Index.SPX,
    var tradingClass: String = "SPXW",
    var entryStartTime: LocalTime = LocalTime(15, 45),
    var entryEndTime: LocalTime = LocalTime(15, 55),
    var targetEntryCredit: XBigNum = 2.toXBigNum(),
    var targetExitDebitPrice: XBigNum = 1.toXBigNum(),
) {

    /**
     * Holds a single current status and message. Each placeOrder run starts by replacing it with
     * Running, so collectors see only the latest run.
     */
    private val mutableState = MutableStateFlow(SimpleStrategyState())
    val state: StateFlow<SimpleStrategyState> = mutableState

    /**
     * With extraBufferCapacity 8, tryEmit can succeed without suspending while the buffer has
     * room. Once the buffer is full, tryEmit returns false and that alert is not delivered. Alerts
     * emitted while nobody collects are not kept.
     */
    private val mutableAlerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: SharedFlow<StrategyAlert> = mutableAlerts

    /**
     * Replaces the whole state instead of copying it, so any earlier message is discarded.
     */
    fun reportAccountNotTradable() {
        mutableState.update {
            SimpleStrategyState(
                status = StrategyStatus.Error,
                message = StrategyMessage.AccountNotTradable,
            )
        }
    }

    /**
     * size is the quantity of each butterfly, and transmit is passed on to every place call.
     * Missing orders, catalog or price, a size outside 1..1000, or an empty order list each end
     * the run early with an Error state. coroutineScope returns only after every async child below
     * has finished.
     */
    suspend fun placeOrder(desk: Desk, size: Int, transmit: Boolean) {
        coroutineScope {
            mutableState.update {
                SimpleStrategyState(StrategyStatus.Running)
            }
            val accountId = desk.accountNumber
            // A desk without an orders service is treated as an account that cannot trade.
            val ordersWrapper = desk.orders ?: run {
                reportAccountNotTradable()
                return@coroutineScope
            }
            val catalogWrapper = desk.catalog ?: run {
                mutableState.update {
                    it.copy(status = StrategyStatus.Error,
                        message = StrategyMessage.NoMarketData(
                            underlying.symbol,
                            true
                        ))
                }
                return@coroutineScope
            }
            // The range is inclusive, so 1 and 1000 pass, while 0 or 1001 give InvalidQuantity.
            if (size !in 1..1000) {
                mutableState.update {
                    it.copy(status = StrategyStatus.Error,
                        message = StrategyMessage.InvalidQuantity(size))
                }
                return@coroutineScope
            }
            // The expiry is today's date in New York, so the search returns only options expiring
            // the same day.
            val expiry = today(newYorkTimezone)
            mutableState.update { it.copy(message = StrategyMessage.LoadingOptionChain) }
            val chain = catalogWrapper.searchOptions(underlying, expiry, tradingClass = tradingClass)
            mutableState.update { it.copy(message = StrategyMessage.LoadingUnderlyingPrice) }
            // With no price the method reports missing market data and returns.
            val price = desk.prices.getPrice(underlying)?.price?.toInt() ?: run {
                mutableState.update {
                    it.copy(status = StrategyStatus.Error,
                        message = StrategyMessage.NoMarketData(
                            underlying.symbol,
                            true
                        ))
                }
                return@coroutineScope
            }
            // Integer division rounds down to a multiple of 5. A price of 5874.9 becomes 5874
            // through toInt and then 5870.
            val atm = price / 5 * 5
            // Builds up to seven butterflies centred at atm-15 to atm+15 in steps of 5. Each one
            // uses strike-5, strike and strike+5. A centre is dropped when any of its three
            // contracts is missing from the chain. An empty list stops the run with an error.
            val orders = (-3..3).mapNotNull { i ->
                val strike = atm + (i * 5)
                // The option side comes from the parity of the centre strike. Centre 5870 uses
                // puts and centre 5875 uses calls, so neighbouring centres alternate sides.
                val right = if (strike % 2 == 0) Right.PUT else Right.CALL
                val longPutShort = chain.firstOrNull {
                    it.strike == (strike - 5).toXBigNum() && it.right == right
                } ?: return@mapNotNull null
                val longPut = chain.firstOrNull {
                    it.strike == strike.toXBigNum() && it.right == right
                } ?: return@mapNotNull null
                val longPutLong = chain.firstOrNull {
                    it.strike == (strike + 5).toXBigNum() && it.right == right
                } ?: return@mapNotNull null

                // The random 32-character reference is the key that links the stored order text to
                // the placed order.
                val orderRef = randomStringByKotlinRandom(32)
                // The leg ratios are -1, +2 and -1 on the strikes below, at and above the centre.
                // The limit is the negated target, so a target of 2 gives -2. The two time
                // conditions restrict the order to the window between entryStartTime and
                // entryEndTime today in New York.
                Order(
                    legs = listOfNotNull(
                        Leg(-1, longPutShort),
                        Leg(2, longPut),
                        Leg(-1, longPutLong),
                    ),
                    quantity = size.toXBigNum(),
                    orderType = OrderType.Limit(targetEntryCredit.unaryMinus()),
                    orderRef = orderRef,
                    conditions = listOf(
                        OrderCondition.TimeAfter(today(newYorkTimezone)
                            .atTime(entryStartTime)
                            .toInstant(newYorkTimezone)),
                        OrderCondition.TimeBefore(today(newYorkTimezone)
                            .atTime(entryEndTime)
                            .toInstant(newYorkTimezone))
                    ),
                )
            }

            if (orders.isEmpty()) {
                mutableState.update {
                    it.copy(status = StrategyStatus.Error,
                        message = StrategyMessage.NoMarketData(
                            underlying.symbol,
                            true
                        ))
                }
                return@coroutineScope
            }

            // All butterflies go into one tree built by OrderTree.oca and are placed in a single
            // call.
            val tree = OrderTree.oca(*orders.toTypedArray())

            // The strategy is found or created by STRATEGY_IDENT. A trade named TRADE_NAME is then
            // created under it, since queryFct is null. Each order's text is stored under its
            // orderRef, which is never null here because every order above was built with one.
            val createOrderTradeStrategyCmd = CreateTradeAndOrderCmd(findOrCreateStrategy = {
                FindOrCreateStrategyCmd(
                    queryFct = { it.ident.eq(STRATEGY_IDENT) },
                    createFct = {
                        it.ident = STRATEGY_IDENT
                    },
                    name = STRATEGY_NAME,
                    description = "autocreated ${now()}"
                ).execute().strategy
            }, findOrCreateTrade = {
                FindOrCreateTradeCmd(
                    queryFct = null,
                    createFct = { it.name = TRADE_NAME },
                    name = TRADE_NAME,
                    strategy = it,
                    autoClean = true,
                    description = "autocreated ${now()}"
                ).execute().trade
            }, orders.map { it.orderRef!! to OrderTextFormat.format(it) }.toTypedArray(),
                account = accountId
            )

            // Records strategy, trade and orders in the database before the orders are placed
            createOrderTradeStrategyCmd.execute()
            // These are kept so that the exit orders created later are recorded under the same
            // strategy and trade.
            val strategy = createOrderTradeStrategyCmd.strategy
            val trade = createOrderTradeStrategyCmd.trade

            // Only the orders the broker reports as active are followed below.
            val trackedOrders = ordersWrapper.place(tree, accountId = accountId, transmit = transmit)

            // Each active entry order gets its own async child, so the orders are polled
            // concurrently, and awaitAll waits for all of them.
            trackedOrders.active.map { (order, state) ->
                async {
                    var currentState: OrderState = state as OrderState.Active
                    // Sorting by strike puts the lowest strike at index 0, the centre at 1 and the
                    // highest at 2. The centre appears once in the list because its leg carries
                    // ratio 2.
                    val contracts = order.legs.map { it.contract as Option }
                        .sortedBy { it.strike }
                    val putLongStrike = contracts[0].strike
                    val putShortStrike = contracts[1].strike
                    val putLowerStrike = contracts[2].strike
                    val strike = putShortStrike.toInt()
                    // The side is recomputed from the centre's parity, matching the rule used when
                    // the butterflies were built.
                    val right = if (strike % 2 == 0) Right.PUT else Right.CALL
                    val lowerLongOption = chain.firstOrNull { it.strike == putLongStrike && it.right == right }
                    val shortOption = chain.firstOrNull { it.strike == putShortStrike && it.right == right }
                    val lowerOption = chain.firstOrNull { it.strike == putLowerStrike && it.right == right }

                    // A missing contract stops only this order's follow-up and leaves the other
                    // async children running.
                    if (lowerLongOption == null || shortOption == null || lowerOption == null) {
                        mutableState.update { it.copy(message = MagicMahomesMessage.EntryOrdersNotFilled) }
                        logger.info { "Entry Orders not filled" }
                        return@async
                    }
                    // Poll the entry order until it is filled, cancelled or rejected
                    while (true) {
                        // The loop ends only on Filled, Cancelled or Rejected. Every other state
                        // waits 2 seconds and then asks the orders service for a fresh state.
                        when (val entryState = currentState) {
                            is OrderState.Filled -> {
                                break
                            }
                            is OrderState.Cancelled -> {
                                // Only the message changes here, so unless another order set
                                // Error, the final step still marks the run as Success.
                                mutableState.update { it.copy(message = MagicMahomesMessage.EntryOrdersCancelled) }
                                logger.info { "Entry Orders cancelled" }
                                return@async
                            }
                            is OrderState.Rejected -> {
                                // Setting Error here is kept by the final update, so the whole run
                                // ends in Error.
                                mutableState.update {
                                    it.copy(
                                        status = StrategyStatus.Error,
                                        message = StrategyMessage.OrderRejected(
                                            OrderLabel.ENTRY,
                                            entryState.reason
                                        ),
                                    )
                                }
                                mutableAlerts.tryEmit(
                                    StrategyAlert.EntryFailed(
                                        event = OrderEvent.REJECTED,
                                        brokerReason = entryState.reason,
                                    )
                                )
                                logger.info { "Entry order rejected: ${entryState.reason}" }
                                return@async
                            }
                            else -> {
                                delay(2.seconds)
                                currentState = ordersWrapper.currentState(entryState)
                            }
                        }
                    }

                    val lowerExitRef = randomStringByKotlinRandom(32)
                    val upperExitRef = randomStringByKotlinRandom(32)
                    // The lower exit buys the lowest strike and sells the centre, with a limit of
                    // targetExitDebitPrice for calls or that target minus 5 for puts. A target of
                    // 1 gives -4 for puts.
                    val closeLowerOrder = Order(legs = listOf(
                        Leg(1, lowerLongOption),
                        Leg(-1, shortOption),
                    ),
                        quantity = size.toXBigNum(),
                        orderType = OrderType.Limit(
                            if (right == Right.CALL) targetExitDebitPrice
                            else targetExitDebitPrice - 5.toXBigNum()
                        ),
                        orderRef = lowerExitRef,
                    )
                    // The upper exit sells the centre and buys the highest strike, with the plain
                    // target for puts or the target minus 5 for calls.
                    val closeUpperOrder = Order(
                        legs = listOf(
                            Leg(-1, shortOption),
                            Leg(1, lowerOption),
                        ),
                        quantity = size.toXBigNum(),
                        orderType = OrderType.Limit(
                            if (right == Right.PUT) targetExitDebitPrice
                            else targetExitDebitPrice - 5.toXBigNum()
                        ),
                        orderRef = upperExitRef,
                    )

                    CreateTradeAndOrderCmd(
                        findOrCreateStrategy = { strategy },
                        findOrCreateTrade = { trade },
                        orders = arrayOf(
                            lowerExitRef to OrderTextFormat.format(closeLowerOrder),
                            upperExitRef to OrderTextFormat.format(closeUpperOrder),
                        ),
                        account = accountId,
                    ).execute()

                    // Both exits are combined into one tree by OrderTree.group and placed in a
                    // single call.
                    val closePositionTree = OrderTree.group(closeLowerOrder, closeUpperOrder)

                    val closeTrackedOrders = ordersWrapper.place(
                        closePositionTree,
                        accountId = accountId,
                        transmit = transmit,
                    )

                    // Each exit's state is checked once, right after placement. Only a rejection
                    // is reported: it sets Error and emits a ProtectionInactive alert.
                    listOf(closeLowerOrder, closeUpperOrder).forEach { exitOrder ->
                        val exitState = closeTrackedOrders.getState(exitOrder)
                        if (exitState is OrderState.Rejected) {
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Error,
                                    message = StrategyMessage.OrderRejected(
                                        OrderLabel.CLOSE,
                                        exitState.reason,
                                    ),
                                )
                            }
                            mutableAlerts.tryEmit(
                                StrategyAlert.ProtectionInactive(
                                    order = OrderLabel.CLOSE,
                                    event = OrderEvent.REJECTED,
                                    brokerReason = exitState.reason,
                                ),
                            )
                        }
                    }
                }
            }.awaitAll()

            // This runs after every child has finished. An Error state is left as it is. Any other
            // state, including one with a cancelled or unfilled entry message, is overwritten with
            // Success and TradeSetupFinished.
            mutableState.update {
                if (it.status == StrategyStatus.Error) it
                else it.copy(
                    status = StrategyStatus.Success,
                    message = StrategyMessage.TradeSetupFinished,
                )
            }
        }
    }

    /**
     * STRATEGY_IDENT is used both to query and to create the strategy, so repeated runs find the
     * strategy row that an earlier run created.
     */
    companion object {
        private val logger = KotlinLogging.logger {}
        private const val TRADE_NAME = "Magic Mahomes"
        private const val STRATEGY_NAME = "Magic Mahomes"
        private const val STRATEGY_IDENT = "magicmahomes"

    }
}
