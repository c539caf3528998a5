/*
 * Places a short strangle for the 45DTE strategy as a limit entry order with a one-cancels-all
 * group of stop-loss, take-profit and timed market exit orders attached, then checks those exits
 * once the entry fills. The invoke operator moves the shared strategy state from Running to
 * Success, Error or Idle and posts a progress message before each step. It resolves the strangle,
 * stops if the contracts differ from the expected ones, and prices the entry at the combo mid. It
 * then records all four orders with their references through CreateTradeAndOrderCmd before placing
 * the tree. After awaitEntryFill returns a fill, checkProtectionOrder compares the exits with
 * prices recomputed from the real fill.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import kotlinx.coroutines.flow.update
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant

/**
 * size must lie in 1..10000, otherwise invoke stops with InvalidQuantity; a null expectedContracts
 * skips the contract comparison; transmit is handed unchanged to the order manager's place call.
 */
internal class FourtyFiveDTEPlaceOrder(
    private val desk: Desk,
    private val strategy: FourtyFiveDTEStrategy,
    private val size: Int,
    private val expectedContracts: List<Option>?,
    private val transmit: Boolean,
    private val reuseLastDetermination: Boolean,
) {

    suspend operator fun invoke() {
        val om = desk.orders
        // Without an order manager the method returns before the status is set to Running and
        // before the try block, so the finally reset does not run for this case.
        if (om == null) {
            strategy.reportAccountNotTradable()
            return
        }
        val accountId = desk.accountNumber

        // Running is set before the try so the finally block can tell whether any branch chose a
        // final status; paths that return without setting Error or Idle end up Idle.
        strategy.state.update { it.copy(status = StrategyStatus.Running) }
        try {
            if (size !in 1..10000) {
                strategy.state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.InvalidQuantity(size),
                    )
                }
                return
            }
            // lastDetermined is used only when reuse is requested and it is non-null; otherwise
            // the strangle is determined again, and the return inside run leaves invoke itself.
            val strangle = (if (reuseLastDetermination) strategy.lastDetermined else null)
                ?: run {
                    strategy.state.update { it.copy(message = StrategyMessage.DeterminingContracts(true)) }
                    val determined = strategy.determineStrangle(desk.market)
                    when (determined) {
                        is Outcome.Ok -> determined.value
                        is Outcome.Err -> {
                            strategy.state.update {
                                it.copy(
                                    status = StrategyStatus.Error,
                                    message = determined.error
                                )
                            }
                            return
                        }
                    }
                }
            // The comparison is list equality, so the same options in a different order also count
            // as changed; the user then gets a refreshed preview and Idle status, and no order is
            // sent.
            if (expectedContracts != null && strangle.contracts != expectedContracts) {
                strategy.setStep(
                    strategy.stepOption,
                    ChecklistStepStatus.Warning(StrategyMessage.NewContracts(strangle.symbol, true))
                )
                strategy.state.update {
                    it.copy(
                        status = StrategyStatus.Idle,
                        orderPreview = strategy.buildPreview(strangle, contractChanged = true),
                        message = StrategyMessage.ContractChanged(strangle.symbol, plural = true),
                    )
                }
                return
            }
            val call = strangle.call
            val put = strangle.put
            strategy.state.update {
                it.copy(message = StrategyMessage.LoadingComboPrice("${call.symbol} / ${put.symbol}"))
            }
            // Both legs are quoted as sold (-1 each), the same direction as the entry; a missing
            // quote within COMBO_QUOTE_TIMEOUT or a quote without a mid gives null.
            val entryMid = desk.prices.getBidAsk(
                Combo(-1 to call, -1 to put),
                timeout = FourtyFiveDTEStrategy.COMBO_QUOTE_TIMEOUT,
            )
                ?.mid?.toDouble()
            if (entryMid == null) {
                strategy.state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.NoMidPrice
                    )
                }
                return
            }
            // The entry sells both legs; the protection orders close it with the opposite quantity.
            // All combo prices are rounded to a 0.05 grid.
            val increment = PriceIncrement.COMBO_005
            // These first targets come from the quoted mid; after the fill they are computed again
            // from the average fill price and passed as newPrice.
            val takeProfitPrice = priceRelativeToPrice(size, entryMid, strategy.tp)
            val stopLossPrice = priceRelativeToPrice(size, entryMid, strategy.sl)

            // Each of the four orders gets its own 32-character reference, and the same value
            // pairs it with its formatted text in CreateTradeAndOrderCmd.
            val entrySL = randomStringByKotlinRandom(32)
            val stopLossORef = randomStringByKotlinRandom(32)
            val takeProfitORef = randomStringByKotlinRandom(32)
            val timeExitORef = randomStringByKotlinRandom(32)
            // The entry sells one put and one call per unit at the mid rounded to the 0.05 grid,
            // with quantity equal to size.
            val entry = Order(
                legs = listOf(Leg(-1, put), Leg(-1, call)),
                quantity = size.toXBigNum(),
                orderType = OrderType.Limit(increment.round(entryMid)),
                exchange = "CBOE",
                orderRef = entrySL,
            )
            // The copy keeps the entry's legs and exchange; negating the quantity buys the
            // strangle back, and GTC keeps the exit alive after the entry day.
            val stopLoss = entry.copy(
                quantity = -entry.quantity,
                orderType = OrderType.Stop(increment.round(stopLossPrice)),
                tif = TimeInForce.GTC,
                orderRef = stopLossORef,
            )
            val takeProfit = entry.copy(
                quantity = -entry.quantity,
                orderType = OrderType.Limit(increment.round(takeProfitPrice)),
                tif = TimeInForce.GTC,
                orderRef = takeProfitORef,
            )
            // The timed exit is a market order that becomes active after 15:35 New York time,
            // timeExitDays calendar days from today; for example, timeExitDays = 3 on a Monday
            // gives Thursday 15:35.
            val timeExit = entry.copy(
                quantity = -entry.quantity,
                orderType = OrderType.Market,
                tif = TimeInForce.GTC,
                orderRef = timeExitORef,
                conditions = listOf(
                    OrderCondition.TimeAfter(
                        today(newYorkTimezone)
                            .plus(strategy.timeExitDays, DateTimeUnit.DAY)
                            .atTime(15, 35)
                            .toInstant(newYorkTimezone),
                    ),
                ),
            )
            // The entry is the parent, and its only child is one OCA group, so a fill of any one
            // of the three exits cancels the other two.
            val rootOrder = OrderTree.Single(
                order = entry,
                children = listOf(
                    OrderTree.oca(stopLoss, takeProfit, timeExit, withOverfillProtection = false),
                ),
            )

            // The strategy and a trade named 45DTE are found or created, and the four order texts
            // are stored under this account before anything is placed with the order manager.
            CreateTradeAndOrderCmd(
                findOrCreateStrategy = {
                    FindOrCreateStrategyCmd(
                        { it.ident.eq(FourtyFiveDTEStrategy.STRATEGY_IDENT) },
                        createFct = { it.ident = FourtyFiveDTEStrategy.STRATEGY_IDENT },
                        name = FourtyFiveDTEStrategy.STRATEGY_NAME,
                        description = "autocreated ${now()}",
                    )
                        .execute().strategy
                },
                findOrCreateTrade = { strategy ->
                    FindOrCreateTradeCmd(
                        null,
                        createFct = { it.name = "45DTE" },
                        strategy = strategy,
                        name = "45DTE",
                        autoClean = true,
                        description = "autocreated ${now()}",
                    )
                        .execute().trade
                },
                orders = arrayOf(
                    entrySL to OrderTextFormat.format(entry),
                    stopLossORef to OrderTextFormat.format(stopLoss),
                    takeProfitORef to OrderTextFormat.format(takeProfit),
                    timeExitORef to OrderTextFormat.format(timeExit),
                ),
                account = accountId,
            )
                .execute()

            strategy.state.update { it.copy(message = StrategyMessage.PlacingOrder) }
            // With transmit false the orders are handed to the order manager without being
            // transmitted; the status message still reports OrderTransmitted.
            val placed = om.place(rootOrder, accountId = accountId, transmit = transmit)
            strategy.state.update { it.copy(message = StrategyMessage.OrderTransmitted(false)) }
            // Only the Filled state leads on to the checks; any other outcome comes back as an
            // error value.
            val entryDetail = awaitEntryFill(om, placed, entry, strategy.report, strategy.alerts)
            when (entryDetail) {
                is Outcome.Ok<OrderState.Filled> -> {
                    // The average fill price is the real entry price, which may differ from the
                    // mid used for the first stop and target.
                    val realEntry = entryDetail.value.avgFillPrice.toDouble()
                    // placedPrice is the price sent with the order and newPrice the one recomputed
                    // from the fill; the readjusted lambda rebuilds the stop on the 0.05 grid if
                    // the check decides to replace it.
                    checkProtectionOrder(
                        orderManager = om,
                        placeOrders = placed,
                        order = stopLoss,
                        label = OrderLabel.STOP_LOSS,
                        report = strategy.report,
                        alerts = strategy.alerts,
                        inactiveAlert = { event, reason -> StrategyAlert.StopLossInactive(event, reason) },
                        placedPrice = stopLossPrice,
                        newPrice = priceRelativeToPrice(size, realEntry, strategy.sl),
                        readjusted = { newPrice -> stopLoss.copy(orderType = OrderType.Stop(increment.round(newPrice))) },
                        readjustedMessage = StrategyMessage.StopLossReadjusted,
                        noAdjustmentMessage = StrategyMessage.NoStopLossAdjustmentNeeded,
                    )
                    // This follows the same pattern as the stop loss, but the replacement stays a
                    // limit order and the alert is the generic ProtectionInactive labelled
                    // TAKE_PROFIT.
                    checkProtectionOrder(
                        orderManager = om,
                        placeOrders = placed,
                        order = takeProfit,
                        label = OrderLabel.TAKE_PROFIT,
                        report = strategy.report,
                        alerts = strategy.alerts,
                        inactiveAlert = { event, reason -> StrategyAlert.ProtectionInactive(OrderLabel.TAKE_PROFIT, event, reason) },
                        placedPrice = takeProfitPrice,
                        newPrice = priceRelativeToPrice(size, realEntry, strategy.tp),
                        readjusted = { newPrice -> takeProfit.copy(orderType = OrderType.Limit(increment.round(newPrice))) },
                        readjustedMessage = StrategyMessage.OrderReadjusted(OrderLabel.TAKE_PROFIT),
                        noAdjustmentMessage = StrategyMessage.NoAdjustmentNeeded(OrderLabel.TAKE_PROFIT),
                    )
                    // The timed exit has no price of its own, so no placed price, new price or
                    // readjustment builder is passed.
                    checkProtectionOrder(
                        orderManager = om,
                        placeOrders = placed,
                        order = timeExit,
                        label = OrderLabel.TIME_EXIT,
                        report = strategy.report,
                        alerts = strategy.alerts,
                        inactiveAlert = { event, reason -> StrategyAlert.ProtectionInactive(OrderLabel.TIME_EXIT, event, reason) },
                    )
                    // A protection check may already have set Error; that state is kept rather
                    // than overwritten with Success.
                    strategy.state.update {
                        if (it.status == StrategyStatus.Error) it else it.copy(
                            status = StrategyStatus.Success,
                            message = StrategyMessage.TradeSetupFinished
                        )
                    }
                }

                is Outcome.Err -> {
                    // Errors that report isNotAnError leave the status at Running, so the finally
                    // block turns it into Idle without an error message.
                    if (!entryDetail.error.isNotAnError()) strategy.state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = entryDetail.error
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is rethrown after Error is recorded; because the status is no longer
            // Running, the finally block leaves Error in place.
            strategy.state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
            throw e
        }
        finally {
            // This runs on every exit from the try, including the early returns, and only clears a
            // status that no branch has replaced.
            if (strategy.state.value.status == StrategyStatus.Running) {
                strategy.state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }
}
