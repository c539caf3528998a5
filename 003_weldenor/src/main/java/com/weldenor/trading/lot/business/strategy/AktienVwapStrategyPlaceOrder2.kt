/*
 * Sizes and submits a long equity entry with an attached stop-loss for one stock, records it in
 * the database and then hands it to a placement tracker. A single suspend call checks the inputs,
 * resolves the entry price and the currency rate, builds the two orders, stores their text forms
 * under random local refs, places the tree and keeps the tracking job on the strategy. Each
 * failure sets the shared state flow to Error with its own message. A run that is still Running at
 * the end is set to Idle.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.TradingHours
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.ib.tws.api.TwsMissingApiDataSubscriptionError
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * Places a native [OrderTree.Single] bracket for the equity entry + stop-loss
 * + trade / order DB side effects. The bracket is a single-tree submission
 * (entry parent, stop-loss as the only child).
 *
 * Size is the risk converted into the stock's currency divided by the
 * (entry − stopLoss) distance, at scale 0.
 *
 * Operates on the strategy's [AktienVwapStrategy.state] flow and its
 * [AktienVwapStrategy.alerts].
 */
internal class AktienVwapStrategyPlaceOrder2(
    private val strategy: AktienVwapStrategy,
    private val stopLoss: XBigNum,
    private val riskNormalized: XBigNum,
    private val entryPrice: XBigNum?,
    private val stock: Stock,
    private val accountId: String,
    private val transmit: Boolean,
    private val scope: CoroutineScope,
) {
    /**
     * Runs the whole placement in order: validation, price, conversion, sizing, database records,
     * placement, tracking. Every early return leaves an Error status behind, so the finally block
     * leaves it unchanged.
     */
    suspend fun invoke() {
        // Stops the tracker from an earlier run so it cannot keep writing into the state that is
        // reset next.
        strategy.watchJob?.cancel()
        // Replaces the whole state rather than copying it, so messages from a previous run are
        // dropped.
        strategy.state.update { SimpleStrategyState(status = StrategyStatus.Running) }
        // whole shares only; fractional sizing is switched off
        val fractionalShares = false
        // Subscription errors thrown anywhere below, including during placement, are caught after
        // this block and mapped to their own messages.
        try {

        // A zero or negative stop is rejected before any price lookup.
        if (stopLoss <= XBigNum.ZERO) {
            strategy.state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    statusMessage = EquityMessage.InvalidStopLoss(stopLoss.toString())
                )
            }
            return
        }
        if (riskNormalized <= XBigNum.ZERO) {
            strategy.state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    statusMessage = EquityMessage.InvalidRisk(riskNormalized.toString())
                )
            }
            return
        }

        strategy.state.update { it.copy(statusMessage = StrategyMessage.LoadingUnderlyingPrice) }
        // A given entry price skips the quote lookup. A missing live-data subscription here is
        // reported as NoMarketData for the symbol, not by the outer handler's
        // DelayedMarketDataNotEnabled.
        val spot = entryPrice ?: try {
            stock.getPrice()?.price
        } catch (_: TwsMissingLiveDataSubscriptionError) {
            strategy.state.update {
                it.copy(status = StrategyStatus.Error, statusMessage = StrategyMessage.NoMarketData(stock.symbol))
            }
            return
        }
        // Covers a quote that returned no price as well as a price field that was null.
        if (spot == null) {
            strategy.state.update {
                it.copy(status = StrategyStatus.Error, statusMessage = StrategyMessage.NoSpotPrice(stock.symbol))
            }
            return
        }

        strategy.state.update { it.copy(statusMessage = StrategyMessage.LoadingUnderlyingPrice) }
        val systemCurrency = PreConfiguration.state.value.systemCurrency
        // The risk is given in the system currency and is converted into the stock's currency. For
        // example, risk 100 at rate 1.1 becomes 110. A missing rate ends the run with
        // NoConversionRate.
        val rate = ConversionManager.getRateOrNull(systemCurrency, stock.currency, null)
        val riskUnderlying = rate?.let { it * riskNormalized } ?: run {
            strategy.state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    statusMessage = EquityMessage.NoConversionRate(stock.currency)
                )
            }
            return
        }

        // Size is risk divided by the per-share distance to the stop. For example, risk 500 at
        // entry 52 with stop 50 gives 500 / 2 = 250 shares. A stop at or above spot stops the run
        // with Error, since an equal price divides by zero and a higher stop makes the size negative.
        if (spot <= stopLoss) {
            strategy.state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    statusMessage = EquityMessage.InvalidStopLoss(stopLoss.toString())
                )
            }
            return
        }
        // Only the scale-0 branch runs while fractionalShares is false.
        val shares = if (fractionalShares) {
            (riskUnderlying / (spot - stopLoss)).convertToScale(4)
        } else {
            (riskUnderlying / (spot - stopLoss)).convertToScale(0)
        }

        // Each order gets its own random 32-character ref, which ties its stored text form to the
        // order that is later placed.
        val entryLocalRef = randomStringByKotlinRandom(32)
        val stopLocalRef = randomStringByKotlinRandom(32)

        // The entry is a GTC limit buy at the resolved spot price. It also works outside regular
        // trading hours.
        val entryOrder = Order(
            underlying = stock,
            quantity = shares,
            type = OrderType.Limit(spot),
            timeInForce = TimeInForce.GTC,
            exchange = "SMART",
            hoursType = TradingHours.EXT,
            localRef = entryLocalRef,
        )
        // The negated quantity makes the stop a sell of the same size, so it closes the entry
        // position.
        val stopOrder = Order(
            underlying = stock,
            quantity = -shares,
            type = OrderType.Stop(stopLoss),
            timeInForce = TimeInForce.GTC,
            exchange = "SMART",
            hoursType = TradingHours.EXT,
            localRef = stopLocalRef,
        )
        // The stop is nested as the only child of the entry, so it is submitted as part of the
        // entry's bracket.
        val orderTree = OrderTree.Single(
            root = entryOrder,
            children = listOf(OrderTree.Single(root = stopOrder)),
        )

        // Runs before placement. It finds or creates the "aktien_vwap" strategy row, then the
        // ACTIVE trade with this symbol's ref under that strategy, and stores both order texts for
        // the account.
        CreateTradeAndOrderCmd(
            strategyFetcher = {
                FindOrCreateStrategyCmd(
                    strategyFinder = { it.ident.eq("aktien_vwap") },
                    create = { it.ident = "aktien_vwap" },
                    name = "Aktien VWAP",
                    description = "autocreated ${now()}",
                ).execute().strategy
            },
            tradeFetcher = { strategyDb ->
                FindOrCreateTradeCmd(
                    tradeFinder = {
                        it.state.eq(TradeState.ACTIVE)
                            .ref.eq(AktienVwapStrategy.avwapRef(stock.symbol))
                            .strategy.eq(strategyDb)
                    },
                    create = {
                        it.name = "Aktien VWAP ${stock.symbol}"
                        it.ref = AktienVwapStrategy.avwapRef(stock.symbol)
                    },
                    strategy = strategyDb,
                    symbol = "Aktien VWAP",
                    priceBased = true,
                    description = "autocreated ${now()}",
                ).execute().trade
            },
            textRepresentations = arrayOf(
                entryLocalRef to OrderTextFormat.format(entryOrder),
                stopLocalRef to OrderTextFormat.format(stopOrder),
            ),
            account = accountId,
        ).execute()

        strategy.state.update { it.copy(statusMessage = StrategyMessage.PlacingOrder) }

        // The transmit flag is passed through unchanged. The returned placements feed the tracker,
        // whose job is stored so the next invoke can cancel it.
        val placements = orderTree.place(account = accountId, transmit = transmit)
        strategy.watchJob = trackEquityBracketPlacement(
            scope = scope,
            state = strategy.state,
            placements = placements,
            entryOrder = entryOrder,
            stopLossOrder = stopOrder,
            alerts = strategy.alerts,
        )
        } catch (_: TwsMissingApiDataSubscriptionError) {
            // Triggered by a missing API data subscription, which can come from the conversion,
            // the database step or placement.
            strategy.state.update {
                it.copy(status = StrategyStatus.Error, statusMessage = StrategyMessage.MarketDataSubscriptionRequired)
            }
        } catch (_: TwsMissingLiveDataSubscriptionError) {
            strategy.state.update {
                it.copy(status = StrategyStatus.Error, statusMessage = StrategyMessage.DelayedMarketDataNotEnabled)
            }
        } catch (e: Exception) {
            // Any other exception marks the run as failed and is then rethrown, so the caller
            // still sees it after the finally block runs.
            strategy.state.update {
                it.copy(status = StrategyStatus.Error, statusMessage = StrategyMessage.ExecutionFailed)
            }
            throw e
        } finally {
            // Reads the state after the tracker was started. Only a run that no branch has moved
            // out of Running is set to Idle, while the tracking job keeps running.
            val current = strategy.state.value
            if (current.status == StrategyStatus.Running) {
                strategy.state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }
}
