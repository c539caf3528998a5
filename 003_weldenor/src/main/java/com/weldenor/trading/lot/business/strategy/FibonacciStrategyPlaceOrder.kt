/*
 * Places a previously computed Fibonacci trade with the broker as an entry order plus a
 * take-profit and a stop-loss exit, records it in the trade history, and follows the entry until
 * it reaches a final state. The trade is read from the shared `state` flow, and each step's
 * progress and result are written back there. `alerts` receives failures that need attention. The
 * sequence is: validate the input, build an `OrderTree`, store the strategy, trade and order
 * texts, place the tree, then poll the entry. After the entry fills, the two exit orders are
 * checked once.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceTrigger
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.strategy.state.FibonacciMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import kotlinx.coroutines.flow.update

/**
 * [placeOrderBlock] platziert den Fibonacci-Trade als Bracket-Order
 * (Entry, Take-Profit, Stop-Loss) und legt ihn in der Trade-Historie an.
 * Statusfortschritt, Fehler und Fill-Ergebnis erscheinen in [state].
 */
internal suspend fun FibonacciStrategy.placeOrderBlock(desk: Desk, size: Int, crossTradingContract: Contract?, transmit: Boolean) {
    // Setting Running and clearing the message marks the start of a run. The `finally` block
    // depends on this: a status still Running at the end is turned back into Idle.
    state.update { it.copy(status = StrategyStatus.Running, message = null) }
    // The trade is read from the state once, so later changes to `state` during the run do not
    // affect the orders being built.
    val fibo = state.value.trade
    if (fibo == null) {
        state.update { it.copy(status = StrategyStatus.Error, message = FibonacciMessage.NoTradeComputed) }
        return
    }

    val orders = desk.orders
    val catalog = desk.catalog
    // Both desk services are needed: `catalog` supplies the tick size and `orders` places and
    // tracks the orders. Missing either one means the account cannot trade.
    if (orders == null || catalog == null) {
        state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable) }
        return
    }
    // The same account number is passed both to the history command and to the placement, so the
    // stored records match the placed orders.
    val account = desk.accountNumber

    try {
        // The range is inclusive. For example, 1 and 10000 pass, while 0, negative sizes and 10001
        // are rejected.
        if (size !in 1..10_000) {
            state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.InvalidQuantity(size)) }
            return
        }

        // Only `Stock` and `Future` contracts get a tick size. Any other contract type ends with
        // an error before any order is built.
        val priceIncrement = when (fibo.contract) {
            is Stock, is Future -> catalog.getTickSize(fibo.contract)
            else -> {
                state.update { it.copy(status = StrategyStatus.Error, message = FibonacciMessage.UnsupportedContractType) }
                return
            }
        }

        // Three independent 32-character references, one per order: client1Id for the entry,
        // client2Id for the take-profit and client3Id for the stop-loss. Each is set as that
        // order's `orderRef` and reused as the key for its stored order text.
        val client1Id = randomStringByKotlinRandom(32)
        val client2Id = randomStringByKotlinRandom(32)
        val client3Id = randomStringByKotlinRandom(32)

        // Without a cross-trading contract, the trade is placed directly on the analysed contract.
        // The entry is a limit order at level 61, the take-profit a limit at level 50 and the
        // stop-loss at level 75. Each level is passed through `priceIncrement.round` before use.
        // Quantity is `size` times the direction's multiplier.
        val orderTree = if (crossTradingContract == null) {
            OrderTree.bracket(
                entry = Order(
                    contract = fibo.contract,
                    quantity = (size * fibo.direction.multiplier).toXBigNum(),
                    orderType = OrderType.Limit(
                        limitPrice = priceIncrement.round(fibo.lvl61),
                    ),
                    tif = TimeInForce.GTC,
                    tradingHours = TradingHours.EXT,
                    orderRef = client1Id,
                ),
                takeProfitLimitPrice = priceIncrement.round(fibo.lvl50),
                stopLossPrice = priceIncrement.round(fibo.lvl75),
                stopLossTradingHours = TradingHours.EXT,
                takeProfitOrderRef = client2Id,
                stopLossOrderRef = client3Id,
            )
        } else {
            // With a cross-trading contract, the order is placed on that contract as a market
            // order, but it fires on a price condition of the analysed contract's last price. LONG
            // triggers below level 61 and SHORT triggers above it. The levels here are not
            // rounded, because they are compared against prices, not submitted as limits.
            val entryOrder = Order(
                contract = crossTradingContract,
                quantity = (size * fibo.direction.multiplier).toXBigNum(),
                orderType = OrderType.Market,
                tif = TimeInForce.GTC,
                orderRef = client1Id,
                conditions = listOfNotNull(
                    if (fibo.direction == Direction.LONG)
                        OrderCondition.PriceBelow(fibo.lvl61, fibo.contract, PriceTrigger.LAST)
                    else null,
                    if (fibo.direction == Direction.SHORT)
                        OrderCondition.PriceAbove(fibo.lvl61, fibo.contract, PriceTrigger.LAST)
                    else null,
                )
            )

            // Both exits are copies of the entry with the opposite quantity, so they close the
            // position, and they are grouped under a random 20-character OCA name. For LONG, the
            // stop-loss fires below level 75 and the take-profit above level 50. For SHORT, both
            // conditions are mirrored.
            OrderTree.bracket(
                entry = entryOrder,
                stopLoss = entryOrder.copy(
                    quantity = -entryOrder.quantity,
                    orderType = OrderType.Market,
                    tradingHours = TradingHours.EXT,
                    orderRef = client3Id,
                    conditions = listOfNotNull(
                        if (fibo.direction == Direction.LONG)
                            OrderCondition.PriceBelow(fibo.lvl75, fibo.contract, PriceTrigger.LAST)
                        else null,
                        if (fibo.direction == Direction.SHORT)
                            OrderCondition.PriceAbove(fibo.lvl75, fibo.contract, PriceTrigger.LAST)
                        else null,
                    )
                ),
                takeProfit = entryOrder.copy(
                    quantity = -entryOrder.quantity,
                    orderType = OrderType.Market,
                    orderRef = client2Id,
                    conditions = listOfNotNull(
                        if (fibo.direction == Direction.LONG)
                            OrderCondition.PriceAbove(fibo.lvl50, fibo.contract, PriceTrigger.LAST)
                        else null,
                        if (fibo.direction == Direction.SHORT)
                            OrderCondition.PriceBelow(fibo.lvl50, fibo.contract, PriceTrigger.LAST)
                        else null,
                    )
                ),
                ocaName = randomStringByKotlinRandom(20),
            )
        }

        // Strategie, Trade und Order-Texte werden angelegt, bevor die Order beim Broker platziert wird.
        CreateTradeAndOrderCmd(
            findOrCreateStrategy = {
                FindOrCreateStrategyCmd(
                    queryFct = { it.ident.eq(FibonacciStrategy.STRATEGY_IDENT) },
                    createFct = { it.ident = FibonacciStrategy.STRATEGY_IDENT },
                    name = "Fibonacci",
                    description = "autocreated ${now()}"
                ).execute().strategy
            },
            findOrCreateTrade = { strategy -> FindOrCreateTradeCmd(
                queryFct = null,
                createFct = { it.name = "Fibonacci ${fibo.contract.symbol}" },
                strategy = strategy,
                name = "Fibonacci",
                autoClean = true,
                description = "autocreated ${now()}"
            ).execute().trade },
            orders = arrayOf(
                client1Id to OrderTextFormat.format(orderTree.order),
                client2Id to OrderTextFormat.format(orderTree.children[0].children[0]),
                client3Id to OrderTextFormat.format(orderTree.children[0].children[1])
            ),
            account = account
        ).execute()

        // The history records are written before this point, so a failure while storing them means
        // no order is ever placed.
        state.update { it.copy(message = StrategyMessage.PlacingOrder) }

        // `transmit` is passed through unchanged. `placed` is the handle used to look up the state
        // of every order in the tree.
        val placed = orders.place(orderTree, account, transmit)
        state.update { it.copy(message = StrategyMessage.OrderTransmitted(false, true)) }

        // Der Entry-Status wird abgefragt, bis er einen Endzustand erreicht.
        var current: OrderState? = placed.getState(orderTree.order)
        // Each pass inspects `current`. Any state not handled below is passed to
        // `orders.currentState` to get the next one. The loop ends only through one of the
        // `return` statements or the `break` in the Filled branch.
        rootLoop@while (true) {
            when (current) {
                is OrderState.Rejected -> {
                    // The broker's reason is carried both in the state message and in the alert.
                    val reason = current.reason
                    state.update { it.copy(
                        status  = StrategyStatus.Error,
                        message = StrategyMessage.OrderRejected(OrderLabel.ENTRY, reason),
                    ) }
                    alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, reason))
                    return
                }

                is OrderState.NotTransmitted -> {
                    state.update { it.copy(
                        status   = StrategyStatus.Success,
                        message  = StrategyMessage.OrderTransmitted(true)
                    ) }
                    return
                }

                is OrderState.NotFound -> {
                    state.update { it.copy(
                        status  = StrategyStatus.Error,
                        message = StrategyMessage.OrderNotFound(OrderLabel.ENTRY),
                    ) }
                    return
                }

                is OrderState.Cancelled -> {
                    state.update { it.copy(
                        status  = StrategyStatus.Error,
                        message = StrategyMessage.OrderCancelled(OrderLabel.ENTRY),
                    ) }
                    return
                }

                is OrderState.Filled -> {
                    // The tree is expected to have the OCA group as its first child, with the
                    // take-profit at index 0 and the stop-loss at index 1. This is the same order
                    // used when the order texts were stored. A different shape makes the casts
                    // throw, which is handled by the general `catch` below.
                    val bracketOca = orderTree.children[0]
                    val takeProfitOrder = (bracketOca.children[0] as OrderTree.Single).order
                    val stopLossOrder = (bracketOca.children[1] as OrderTree.Single).order

                    // For the stop-loss, both Rejected and Cancelled are reported. Any other state
                    // is accepted as it is.
                    when (val stopLossState = placed.getState(stopLossOrder)) {
                        is OrderState.Rejected -> {
                            state.update {
                                it.copy(
                                    status = StrategyStatus.Error,
                                    message = StrategyMessage.OrderRejected(OrderLabel.STOP_LOSS, stopLossState.reason),
                                )
                            }
                            alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.REJECTED, stopLossState.reason))
                        }
                        is OrderState.Cancelled -> {
                            state.update {
                                it.copy(
                                    status = StrategyStatus.Error,
                                    message = StrategyMessage.OrderCancelled(OrderLabel.STOP_LOSS),
                                )
                            }
                            alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.CANCELLED))
                        }
                        else -> Unit
                    }

                    // For the take-profit, only Rejected is reported. If both exits were rejected,
                    // this message replaces the stop-loss message in the state, but both alerts
                    // are still emitted.
                    val takeProfitState = placed.getState(takeProfitOrder)
                    if (takeProfitState is OrderState.Rejected) {
                        state.update {
                            it.copy(
                                status = StrategyStatus.Error,
                                message = StrategyMessage.OrderRejected(OrderLabel.TAKE_PROFIT, takeProfitState.reason),
                            )
                        }
                        alerts.tryEmit(
                            StrategyAlert.ProtectionInactive(
                                OrderLabel.TAKE_PROFIT,
                                OrderEvent.REJECTED,
                                takeProfitState.reason
                            )
                        )
                    }

                    // Success is set only if neither exit check has already set Error, so a filled
                    // entry with an inactive exit stays an error.
                    state.update {
                        if (it.status == StrategyStatus.Error) it
                        else it.copy(
                            status   = StrategyStatus.Success,
                            message  = StrategyMessage.TradeSetupFinished
                        )
                    }
                    // A labelled `break` is needed because a plain `break` here would be ambiguous
                    // inside `when`. It leaves the polling loop and ends the function normally.
                    break@rootLoop
                }

                else -> current = current?.let { orders.currentState(it) }
            }
        }

    } catch (e: MarketDataNotAvailableException) {
        // Missing market data is logged as a warning and ends the run with an error message that
        // names the symbol, without rethrowing.
        logger.warn(e) { "Fibonacci: Marktdaten für ${fibo.contract.symbol} nicht verfügbar" }
        state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage(fibo.contract.symbol)) }
    } catch (e: UnsupportedOrderException) {
        logger.warn(e) { "Fibonacci: Order wird nicht unterstützt" }
        state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage()) }
    } catch (e: Exception) {
        // Every other exception is caught here, including Kotlin's coroutine
        // `CancellationException`. It sets ExecutionFailed and is then rethrown, so the caller
        // still sees the failure.
        logger.error(e) { "Fehler beim Fibonacci-Trade" }
        state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
        throw e
    } finally {
        // Runs after every exit path, including early returns inside the `try`. It changes only a
        // status still left at Running, so Error and Success results are kept.
        if (state.value.status == StrategyStatus.Running) {
            state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
