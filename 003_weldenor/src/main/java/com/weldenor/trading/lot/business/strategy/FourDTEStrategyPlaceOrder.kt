/*
 * Places a short option position with its protective exit orders and reports each step through the
 * strategy's shared state flow. invoke checks that the desk has an order manager, marks the
 * strategy Running and delegates to submit. submit validates the size, then determines or reuses
 * the contract and builds an entry order whose children are an OCA exit pair. It passes the text
 * of all three orders to CreateTradeAndOrderCmd, and only then hands the tree to the order
 * manager. After the entry fills, it checks the stop-loss against the real fill price and checks
 * the ITM protection.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceTrigger
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import kotlinx.coroutines.flow.update
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlin.time.ExperimentalTime

/**
 * Places the 4DTE trade as an order tree:
 *   1. Market entry for -size contracts (adaptive algo).
 *   2. OCA pair: stop-loss (stop, GTC) + ITM protection (market, GTC, conditions on
 *      time-after-15:50 New York time on expiration AND price-below-strike).
 * After the entry fills, both protection orders are checked.
 */
@OptIn(ExperimentalTime::class)
internal class FourDTEStrategyPlaceOrder(
  private val desk: Desk,
  private val strategy: FourDTEStrategy,
  private val size: Int,
  private val expectedContract: Option?,
  private val transmit: Boolean,
  private val reuseLastDetermination: Boolean,
) {
  /**
   * Returns at once when desk.orders is null, after reporting the account as not tradable; status
   * is not touched in that case.
   */
  suspend operator fun invoke() {
    val orderManager = desk.orders ?: run {
      strategy.reportAccountNotTradable()
      return
    }
    val accountId = desk.accountNumber
    // Clearing message here keeps a message from an earlier run from showing during this one.
    strategy.state.update { it.copy(status = StrategyStatus.Running, message = null) }

    try {
      submit(orderManager, accountId)
    } catch (e: Exception) {
      // Any exception sets Error with ExecutionFailed and is rethrown, so the caller still sees
      // the failure.
      strategy.state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
      throw e
    } finally {
      // submit often returns normally after setting Error or Idle itself, so only a run still
      // marked Running is reset to Idle; Error or Success set inside submit survives.
      if (strategy.state.value.status == StrategyStatus.Running) {
        strategy.state.update { it.copy(status = StrategyStatus.Idle) }
      }
    }
  }

  private suspend fun submit(orderManager: IOrderManager, accountId: String?) {
    // Quantity must lie in 1 to 10,000 inclusive; for example, size 0 or 10,001 stops here before
    // the license check runs.
    if (size !in 1..10_000) {
      strategy.state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.InvalidQuantity(size)) }
      return
    }
    // A non-null result is itself the message shown to the user; null means size fits the limit
    // LicenseManager supplies.
    FourDTEStrategy.quantityLimitViolation(size, LicenseManager.argon4DTEWeeklyMaxQuantity)?.let { violation ->
      strategy.state.update { it.copy(status = StrategyStatus.Error, message = violation) }
      return
    }

    // With reuseLastDetermination the cached lastDetermined is used. If reuse is off or the cache
    // is null, the option is determined afresh from desk.market, and an Err ends the run with its
    // error as the message.
    val determination = strategy.lastDetermined.takeIf { reuseLastDetermination } ?: run {
      strategy.state.update { it.copy(message = StrategyMessage.DeterminingContracts(false)) }
      when (val r = strategy.determineOption(desk.market)) {
        is Outcome.Ok -> r.value
        is Outcome.Err -> {
          strategy.state.update { it.copy(status = StrategyStatus.Error, message = r.error) }
          return
        }
      }
    }

    val contract = determination.option
    // When the caller expected a specific contract and determination now yields another, nothing
    // is placed. The option step gets a warning, and state returns to Idle with a fresh preview
    // built for the new contract.
    if (expectedContract != null && contract != expectedContract) {
      strategy.setStep(
        strategy.stepOption,
        ChecklistStepStatus.Warning(StrategyMessage.NewContracts(contract.symbol, false)),
      )
      strategy.state.update {
        it.copy(
          status = StrategyStatus.Idle,
          message = StrategyMessage.ContractChanged(contract.symbol, false),
          orderPreview = strategy.buildPreview(determination, contractChanged = true),
        )
      }
      return
    }
    val priceInc = determination.priceIncrement
    // The initial stop price comes from the determination's price, before any fill exists; it is
    // computed again from the actual fill further down.
    val slPrice = priceRelativeToPrice(-size, determination.price, strategy.sl)

    strategy.state.update { it.copy(message = StrategyMessage.PlacingOrder) }

    // Each order gets its own random 32-character reference, which keys its text in the persisted
    // orders array.
    val entryIdent = randomStringByKotlinRandom(32)
    val stopIdent = randomStringByKotlinRandom(32)
    val protectionIdent = randomStringByKotlinRandom(32)

    // The entry sells: size is negated, so size 3 gives quantity -3.
    val entry = Order(
      contract = contract,
      quantity = (size.toXBigNum()).unaryMinus(),
      orderType = OrderType.Market,
      algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.NORMAL),
      orderRef = entryIdent,
    )

    // Both exits copy the entry and flip the quantity back to +size to buy back the short. The
    // algo is cleared, and GTC keeps the orders alive past the trading day.
    val stopLoss = entry.copy(
      quantity = -entry.quantity,
      orderType = OrderType.Stop(priceInc.round(slPrice)),
      tif = TimeInForce.GTC,
      algoStrategy = null,
      orderRef = stopIdent,
    )

    val itmProtection = entry.copy(
      quantity = -entry.quantity,
      orderType = OrderType.Market,
      tif = TimeInForce.GTC,
      algoStrategy = null,
      orderRef = protectionIdent,
      conditions = listOf(
        OrderCondition.TimeAfter(contract.expiration.atTime(15, 50, 0).toInstant(newYorkTimezone)),
        OrderCondition.PriceBelow(contract.strike, strategy.underlying, PriceTrigger.LAST),
      ),
    )

    // The exits are children of the entry and grouped as one-cancels-all, so filling one cancels
    // the other.
    val tree = OrderTree.Single(
      order = entry,
      children = listOf(OrderTree.oca(stopLoss, itmProtection)),
    )

    // Persistence runs before the orders reach the order manager. The strategy record is looked up
    // by STRATEGY_IDENT or created, while the trade lookup gets no query function.
    CreateTradeAndOrderCmd(
      findOrCreateStrategy = {
        FindOrCreateStrategyCmd(
          queryFct = { it.ident.eq(FourDTEStrategy.STRATEGY_IDENT) },
          createFct = { it.ident = FourDTEStrategy.STRATEGY_IDENT },
          name = FourDTEStrategy.STRATEGY_NAME,
          description = "autocreated ${now()}",
        ).execute().strategy
      },
      findOrCreateTrade = { strategy ->
        FindOrCreateTradeCmd(
          queryFct = null,
          createFct = { it.name = FourDTEStrategy.TRADE_NAME },
          strategy = strategy,
          name = FourDTEStrategy.TRADE_NAME,
          autoClean = true,
          description = "autocreated ${now()}",
        ).execute().trade
      },
      orders = arrayOf(
        entryIdent to OrderTextFormat.format(entry),
        stopIdent to OrderTextFormat.format(stopLoss),
        protectionIdent to OrderTextFormat.format(itmProtection),
      ),
      account = accountId,
    ).execute()

    strategy.state.update { it.copy(message = StrategyMessage.PlacingOrder) }
    // transmit is passed through unchanged. The returned orders are what the fill wait and both
    // protection checks look up.
    val ibOrders = orderManager.place(tree, accountId, transmit)
    strategy.state.update { it.copy(message = StrategyMessage.OrderTransmitted(false)) }

    val entryFill = when (val r = awaitEntryFill(orderManager, ibOrders, entry, strategy.report, strategy.alerts)) {
      is Outcome.Ok -> r.value
      is Outcome.Err -> {
        // An Err that isNotAnError ends the run quietly, leaving status Running so invoke resets
        // it to Idle; any other error is shown as Error.
        if (!r.error.isNotAnError()) {
          strategy.state.update { it.copy(status = StrategyStatus.Error, message = r.error) }
        }
        return
      }
    }

    // The check receives both the placed stop price and one recomputed from the average fill
    // price, plus a builder for the readjusted order rounded to the price increment.
    val realEntry = entryFill.avgFillPrice.toDouble()
    checkProtectionOrder(
      orderManager = orderManager,
      placeOrders = ibOrders,
      order = stopLoss,
      label = OrderLabel.STOP_LOSS,
      report = strategy.report,
      alerts = strategy.alerts,
      inactiveAlert = { event, reason -> StrategyAlert.StopLossInactive(event, reason) },
      placedPrice = slPrice,
      newPrice = priceRelativeToPrice(-size, realEntry, strategy.sl),
      readjusted = { newPrice -> stopLoss.copy(orderType = OrderType.Stop(priceInc.round(newPrice))) },
      readjustedMessage = StrategyMessage.StopLossReadjusted,
      noAdjustmentMessage = StrategyMessage.NoStopLossAdjustmentNeeded,
    )

    // ITM protection is not readjusted; it is only checked.
    checkProtectionOrder(
      orderManager = orderManager,
      placeOrders = ibOrders,
      order = itmProtection,
      label = OrderLabel.ITM_PROTECTION,
      report = strategy.report,
      alerts = strategy.alerts,
      inactiveAlert = { event, reason -> StrategyAlert.ProtectionInactive(OrderLabel.ITM_PROTECTION, event, reason) },
    )

    // Success is set only if neither check above has already flagged Error.
    strategy.state.update {
      if (it.status == StrategyStatus.Error) it
      else it.copy(status = StrategyStatus.Success, message = StrategyMessage.TradeSetupFinished)
    }
  }
}
