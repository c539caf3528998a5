/*
 * Sells same-day (zero days to expiry) puts on the underlying and attaches exit orders to the
 * sale. placeOrder checks the size, reads the underlying's spot price and loads today's puts. It
 * picks the put whose quote is nearest the middle of 0.6..0.8, then finds or creates the strategy
 * and trade records the order is booked against. It sends a market sale whose children are a stop
 * order and a conditioned market exit, and can also store the trade with matching stop-loss and
 * end-time rules. Progress and failures go through _state, whose status starts as Running and ends
 * as Idle on success or as Error.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceTrigger
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsContractNotFoundError
import com.weldenor.trading.ib.tws.api.TwsMissingApiDataSubscriptionError
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
import com.weldenor.trading.ib.tws.api.type.toDisplayString
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

import kotlin.math.abs

class ZeroDTEOpeningPut20Strategy : ChecklistBaseStrategy() {

    suspend fun placeOrder(
        size: Int,
        accountId: String,
        transmit: Boolean,
        saveTrade: Boolean
    ): Unit = coroutineScope {
        // Marks the run as Running and clears the old message, so the finally block can tell a
        // normal finish from one where a catch set Error.
        _state.update { it.copy(status = StrategyStatus.Running, message = "") }
        try {
            val targetPriceRange: ClosedFloatingPointRange<Double> = 0.6..0.8
            val sl = -3.0

            // Rejects sizes outside 1..1000, such as 0 or 1001, before any market data is
            // requested.
            if (size !in (1..1000)) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error(),
                        message = "Ungültige Anzahl: $size"
                    )
                }
                return@coroutineScope
            }

            _state.update { it.copy(message = "Lade Preis des Underlyings...") }
            // The expiry is today's date in New York time, so only same-day contracts are
            // searched.
            val expiry = today(newYorkTimezone)
            // This inner catch gives a message that names the symbol; the outer catch handles the
            // same error type for the later calls.
            val underlyingPrice = try {
                underlying.getPrice()
            } catch (e: TwsMissingLiveDataSubscriptionError) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error(),
                        message = "Keine Marktdaten für ${underlying.symbol}"
                    )
                }
                return@coroutineScope
            }

            // Covers both a null quote object and a quote without a price, since the price is
            // needed as the reference for the option search.
            if (underlyingPrice?.price == null) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error(),
                        message = "Kein Spotpreis für ${underlying.symbol} gefunden"
                    )
                }
                return@coroutineScope
            }

            _state.update { it.copy(message = "Lade Optionskette...") }
            val options = underlying.searchOptions(
                expiry,
                right = Right.PUT,
                refPrice = underlyingPrice.price,
                tradingClass = tradingClass
            )

            // Sorts the puts from the highest strike down; this list and the target range are the
            // inputs for the price lookup.
            val otmPuts = options
                .sortedByDescending { it.strike }

            _state.update { it.copy(message = "Lade OTM Optionspreise...") }
            val option2prices = try {
                getPrices(otmPuts, targetPriceRange)
            } catch (e: TwsMissingLiveDataSubscriptionError) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error(),
                        message = "Keine Marktdaten für ${underlying.symbol} Optionen"
                    )
                }
                return@coroutineScope
            }
            // closest price to the middle of the target range wins
            val best = option2prices
                .filter { it.second.priceAsDouble?.let { p -> p in targetPriceRange } ?: false }
                .minByOrNull { abs(it.second.priceAsDouble!! - (targetPriceRange.start + targetPriceRange.endInclusive) / 2) }
            // With 0.6..0.8 the midpoint is 0.7, so prices of 0.65 and 0.78 are 0.05 and 0.08 away
            // and the 0.65 put is chosen. A 0.85 quote is filtered out first. The filter also
            // drops entries without a price, so the !! in minByOrNull only sees non-null values.
            val option = best?.first

            if (option == null) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error(),
                        message = "Keine passende Option im Preisbereich von \$0.6..\$0.8 gefunden"
                    )
                }
                return@coroutineScope
            }

            // The ident "opening_put_2_0" must match the strategyMatcher lambdas used when
            // persisting, or the stored rules will not find this strategy.
            val strategy = FindOrCreateStrategyCmd(
                traitMatcher = { ident eq "opening_put_2_0" },
                trait = { ident = "opening_put_2_0" },
                name = "Opening Put 2.0",
                comment = "autocreated ${now()}"
            ).execute().strategy
            val trade = FindOrCreateTradeCmd(
                null,
                { name = "OP SPY" },
                strategy,
                "OP SPY",
                "autocreated ${now()}"
            ).execute().trade

            // The tick size is used both to round the stop price and in the persisted amount and
            // stop-loss data.
            val priceIncrement = option.getTickSize()
            // The stop price is derived from the quoted price of the chosen put, not from an
            // actual fill, using the negative size of the short position and the fixed sl of -3.0.
            val slPrice = priceRelativeToPrice(-size, best.second.priceAsDouble!!, sl)
            _state.update { it.copy(message = "Platziere Order...") }
            // A negative quantity makes this a sale of size contracts; for example, size 5 gives
            // -5, placed at market with the urgent Adaptive algo.
            val entryOrder = Order(
                option,
                quantity = size.toXBigNum().unaryMinus(),
                orderType = OrderType.Market,
                algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT),
                tradeIdent = trade.ident
            )
            // Negating the entry quantity turns the stop into a buy-back of the same contracts,
            // here without an algo.
            val stopLossOrder = entryOrder.copy(
                quantity = -entryOrder.quantity,
                orderType = OrderType.Stop(
                    priceIncrement.round(slPrice)
                ),
                algoStrategy = null,
                tradeIdent = trade.ident
            )
            // Also buys the contracts back at market, but only under conditions: a time on the
            // expiry date at 15:50 New York time, and the underlying's last price below the
            // option's strike.
            val timeExitOrder = entryOrder.copy(
                quantity = -entryOrder.quantity,
                orderType = OrderType.Market,
                algoStrategy = null,
                tradeIdent = trade.ident,
                conditions = listOf(
                    OrderCondition.TimeAfter(
                        option.expiration.atTime(15, 50, 0, 0)
                            .toInstant(newYorkTimezone)
                    ),
                    OrderCondition.PriceBelow(
                        option.strike,
                        underlying,
                        PriceTrigger.LAST
                    )
                )
            )


            // The entry order is the root, and the two exits are grouped through OrderTree.oca as
            // its single child.
            val orderTree = OrderTree.Single(
                entryOrder,
                listOf(
                    OrderTree.oca(
                        stopLossOrder,
                        timeExitOrder
                    )
                )
            )

            (ContractManager.impl as TwsContractManager).useConnection(
                TwsPurpose.ORDER_POSITIONS
            ) {
                // The connection opened for order and position purposes is handed over before the
                // audit log and order execution run inside this block.
                setIbConnection(this)
                // Logs the entry order before it is sent; a second entry with the stop order is
                // written only when saveTrade is set.
                auditLogCmd(entryOrder, null).execute()
                executeOrders(
                    order = orderTree,
                    accountId = accountId,
                    transmit = transmit
                )
                // When saveTrade is false, the orders are sent but no trade changes are stored.
                if (saveTrade) {
                    logger.debug { "saving order to database..." }
                    auditLogCmd(entryOrder, stopLossOrder).execute()
                    trade.useIn {
                        persistCmd(fun MutableTrade.() {
                            origin = this
                            // Ties the stored trade to this strategy instance; the labeled this is
                            // needed because the plain this here is the MutableTrade.
                            this.strategyWrapper = this@ZeroDTEOpeningPut20Strategy

                            // The amount counts 100 units per contract, so size 5 becomes 500.0.
                            withAmountChange(size * 100.0, priceIncrement)

                            withStopLossChange {
                                CustomStopLossStopLoss(
                                    strategyMatcher = {
                                        this.trade.strategy.trait {
                                            ident.eq("opening_put_2_0")
                                        }
                                    },
                                    instanceTraitSpec = {
                                        quantityBase = quantity
                                        loss = sl
                                        lossPercent = false
                                        close = false
                                        execute = true
                                    },
                                    initialLossPrice = priceRelativeToPrice(-size, best.second.priceAsDouble!!, sl, priceIncrement),
                                    priceIncrement = priceIncrement,
                                )
                            }

                            withEndTimeChange {
                                // timeAt 15 * 60 + 50 = 950 minutes after midnight, which is 15:50
                                // and the same time as the TimeAfter condition on the exit order.
                                TwoTimeStopTimeStop(
                                    strategyMatcher = {
                                        this.trade.strategy.trait {
                                            ident.eq("opening_put_2_0")
                                        }
                                    },
                                    instanceTraitSpec = {
                                        this.startSpec.timeAfter = 30
                                        this.stopSpec.day = 0
                                        this.stopSpec.timeAt = 15 * 60 + 50
                                    }
                                )
                            }
                        }).execute()
                    }
                }
            }
        } catch (e: TwsMissingApiDataSubscriptionError) {
            // Each catch below sets Error with a user-facing message, and the finally block then
            // leaves that status unchanged.
            _state.update {
                it.copy(
                    status = StrategyStatus.Error(),
                    message = "Für die angeforderten Marktdaten ist ein zusätzliches Abonnement für API erforderlich."
                )
            }
        } catch (e: TwsMissingLiveDataSubscriptionError) {
            _state.update {
                it.copy(
                    status = StrategyStatus.Error(),
                    message = "Für die angeforderten Marktdaten besteht kein Abonnement. Die Anzeige verzögerter Marktdaten ist nicht aktiviert."
                )
            }
        } catch (e: TwsContractNotFoundError) {
            // If the error carries no contract, the message shows "unbekannt" instead.
            val contractDescription = e.contract?.toDisplayString() ?: "unbekannt"
            _state.update {
                it.copy(
                    status = StrategyStatus.Error(),
                    message = "Kontrakt nicht gefunden (${contractDescription}): ${e.errorMessage}"
                )
            }
        } catch (e: Exception) {
            // Any other exception, including a failed cast of ContractManager.impl, is marked as
            // Error and then rethrown to the caller.
            _state.update {
                it.copy(
                    status = StrategyStatus.Error(),
                    message = "Fehler bei der Ausführung"
                )
            }
            throw e
        } finally {
            // Only a run still marked Running returns to Idle, so an Error status set earlier
            // stays visible.
            if (_state.value.status == StrategyStatus.Running) {
                _state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }
}
