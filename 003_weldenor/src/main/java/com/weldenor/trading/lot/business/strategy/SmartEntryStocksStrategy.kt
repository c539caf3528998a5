/*
 * Places a stock trade as an entry limit order with a child stop-loss order, sized so that hitting
 * the stop loses about a given risk amount. placeOrder checks its inputs and uses the given entry
 * price or else fetches a live one. It then converts the risk with a currency rate, computes a
 * whole-share quantity, builds an OrderTree and places it. After placing, it polls the entry state
 * and then the stop-loss state. Progress and outcome go to a StateFlow of SimpleStrategyState,
 * which callers observe; each call starts from a fresh Running state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.ib.tws.api.TwsMissingApiDataSubscriptionError
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
import com.weldenor.trading.lot.business.config.Configuration
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SmartEntryStocksStrategy {

    /**
     * Only this class writes the flow; observers get the read-only state below, and concurrent
     * calls on one instance would write into the same flow.
     */
    private val _state = MutableStateFlow(SimpleStrategyState())
    val state: StateFlow<SimpleStrategyState> = _state

    suspend fun placeOrder(
        stock: Stock,
        entryPrice: XBigNum?,
        stopLoss: XBigNum,
        riskNormalized: XBigNum,
        accountId: String?,
        transmit: Boolean
    ) = coroutineScope {
        // Replaces the whole state rather than copying it, so the message and status of a previous
        // run are cleared.
        _state.update { SimpleStrategyState(status = StrategyStatus.Running) }
        // Fractional share sizes are disabled; sizes are rounded to whole shares
        val fractionalShares = false
        try {
            // Zero or negative stops are rejected before any price lookup, rate lookup or order
            // placement happens.
            if (stopLoss <= XBigNum.ZERO) {
                _state.update { it.copy(status = StrategyStatus.Error, message = "Ungültiger StoppLoss: $stopLoss") }
                return@coroutineScope
            }
            if (riskNormalized <= XBigNum.ZERO) {
                _state.update { it.copy(status = StrategyStatus.Error, message = "Ungültigiges Risiko: $riskNormalized") }
                return@coroutineScope
            }

            _state.update { it.copy(message = "Lade Preis des Underlyings...") }

            // An explicit entryPrice wins; only when it is null is the live price fetched. A
            // missing live-data subscription raised here is handled locally with its own message,
            // so the outer catch for that error is reached only from later steps.
            val price = entryPrice ?: try {
                stock.getPrice()?.price
            } catch (e: TwsMissingLiveDataSubscriptionError) {
                _state.update { it.copy(status = StrategyStatus.Error, message = "Keine Marktdaten für ${stock.symbol}") }
                return@coroutineScope
            }
            if (price == null) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = "Kein Spotpreis für ${stock.symbol} gefunden"
                    )
                }
                return@coroutineScope
            }

            _state.update { it.copy(message = "Lade Preis des Underlyings...") }

            val rate = ConversionManager.getRateOrNull(
                Configuration.state.value.systemCurrency,
                stock.currency,
                null
            )
            // risk is riskNormalized scaled by the rate looked up for the system currency and the
            // stock's currency, e.g. 100 at rate 1.1 gives 110; a null rate leaves risk null and
            // ends the run below.
            val risk = rate?.let { it * riskNormalized }
            if (risk == null) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = "Keine Umrechnungsrate für ${stock.currency} gefunden"
                    )
                }
                return@coroutineScope
            }
            // Shares are sized so that a move from price to stopLoss loses about risk, e.g. risk
            // 100 with price 50 and stop 48 gives 100 / 2 = 50 shares. price equal to stopLoss
            // is rejected, and a stop above the price yields a negative size.
            if (price.compareTo(stopLoss) == 0) {
                // Equal price and stop would make the divisor below zero, so this case ends the
                // run before the division.
                _state.update { it.copy(status = StrategyStatus.Error, message = "Ungültiger StoppLoss: $stopLoss") }
                return@coroutineScope
            }
            // fractionalShares is fixed to false, so only the scale-0 branch runs, e.g. risk 100,
            // price 50, stop 47 gives 33.33…, turned into a whole number by
            // XBigNum.convertToScale.
            val qty = if (fractionalShares) {
                (risk / (price - stopLoss)).convertToScale(4)
            } else {
                (risk / (price - stopLoss)).convertToScale(0)
            }
            // A risk too small for the price-to-stop distance can round to zero shares, and no
            // orders are built then.
            if (qty.compareTo(XBigNum.ZERO) == 0) {
                _state.update { it.copy(status = StrategyStatus.Error, message = "Positionsgröße ist null") }
                return@coroutineScope
            }

            // side carries the signed size: the entry uses qty, and the stop uses -qty so it
            // closes the same position. Each order gets its own 32-character random id, which is
            // the key used later in info.getState.
            val entryOrder = Order(
                security = stock,
                side = qty,
                type = OrderType.Limit(price),
                timeInForce = TimeInForce.GTC,
                routing = "SMART",
                tradingHours = TradingHours.EXT,
                orderId = randomStringByKotlinRandom(32)
            )
            val stopLossOrder = Order(
                security = stock,
                side = -qty,
                type = OrderType.Stop(stopLoss),
                timeInForce = TimeInForce.GTC,
                routing = "SMART",
                tradingHours = TradingHours.EXT,
                orderId = randomStringByKotlinRandom(32)
            )
            // The stop-loss is a child of the entry in the tree, so both are placed in one call to
            // place.
            val tree = OrderTree.Single(
                root = entryOrder,
                childs = listOf(
                    OrderTree.Single(root = stopLossOrder)
                )
            )

            _state.update { it.copy(message = "Platziere Order...") }
            // With transmit false the orders are expected to come back as NotTransmitted, which
            // both loops below report as Success with a request for manual confirmation.
            val info = tree.place(accountId, transmit)

            var entryState: OrderState? = info.getState(entryOrder)
            // Waits for the entry: Filled moves on to the stop-loss, Rejected, NotFound and
            // Cancelled end with Error, and any other state is replaced by its currentState() and
            // checked again. Entry states such as Submitted or Held are not handled here, so the
            // loop keeps waiting until the entry fills.
            while (true) {
                when (val state = entryState) {
                    is OrderState.Rejected -> {
                        _state.update { it.copy(status = StrategyStatus.Error, message = "Entry-Order abgelehnt: ${state.reason}") }
                        return@coroutineScope
                    }

                    is OrderState.NotTransmitted -> {
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Success,
                                message = "Order erfolgreich an TWS übertragen. Bitte manuell bestätigen."
                            )
                        }
                        return@coroutineScope
                    }

                    is OrderState.NotFound -> {
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Error,
                                message = "Order nicht gefunden."
                            )
                        }
                        return@coroutineScope
                    }

                    is OrderState.Cancelled -> {
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Error,
                                message = "Entry-Order gecancelt."
                            )
                        }
                        return@coroutineScope
                    }

                    is OrderState.Filled -> break

                    else -> entryState = state?.currentState()
                }
            }

            var stopLossState: OrderState? = info.getState(stopLossOrder)
            // Once the entry has filled, the stop-loss counts as in place when it is Held,
            // Submitted or Filled. Rejected, NotFound and Cancelled end with Error, and other
            // states are polled through currentState() as above.
            while (true) {
                when (val state = stopLossState) {
                    is OrderState.Rejected -> {
                        _state.update { it.copy(status = StrategyStatus.Error, message = "StopLoss-Order abgelehnt: ${state.reason}") }
                        return@coroutineScope
                    }

                    is OrderState.NotTransmitted -> {
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Success,
                                message = "Order erfolgreich an TWS übertragen. Bitte manuell bestätigen."
                            )
                        }
                        return@coroutineScope
                    }

                    is OrderState.NotFound -> {
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Error,
                                message = "StopLoss nicht gefunden."
                            )
                        }
                        return@coroutineScope
                    }

                    is OrderState.Cancelled -> {
                        _state.update {
                            it.copy(
                                status = StrategyStatus.Error,
                                message = "StopLoss-Order gecancelt."
                            )
                        }
                        return@coroutineScope
                    }

                    is OrderState.Held -> {
                        _state.update { it.copy(status = StrategyStatus.Running, message = "StopLoss-Order angenommen.") }
                        break
                    }

                    is OrderState.Submitted -> {
                        _state.update { it.copy(status = StrategyStatus.Running, message = "StopLoss-Order angenommen.") }
                        break
                    }

                    is OrderState.Filled -> break

                    else -> stopLossState = state?.currentState()
                }
            }

            // Reached only after both loops exit through break, i.e. the entry filled and the
            // stop-loss was accepted or filled.
            _state.update { it.copy(status = StrategyStatus.Success, message = "Tradesetup erfolgreich beendet.") }
        } catch (e: TwsMissingApiDataSubscriptionError) {
            // An API data subscription error from any step ends the run with Error and is not
            // rethrown.
            _state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = "Für die angeforderten Marktdaten ist ein zusätzliches Abonnement für API erforderlich."
                )
            }
        } catch (e: TwsMissingLiveDataSubscriptionError) {
            _state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = "Für die angeforderten Marktdaten besteht kein Abonnement. Die Anzeige verzögerter Marktdaten ist nicht aktiviert."
                )
            }
        } catch (e: Exception) {
            // Every other exception, including coroutine cancellation since CancellationException
            // is an Exception, is recorded as Error and then rethrown to the caller.
            _state.update { it.copy(status = StrategyStatus.Error, message = "Fehler bei der Ausführung") }
            throw e
        } finally {
            // Error and Success outcomes are kept; only a run that ends while its state still says
            // Running is shown as Idle.
            if (_state.value.status == StrategyStatus.Running) {
                _state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }

}
