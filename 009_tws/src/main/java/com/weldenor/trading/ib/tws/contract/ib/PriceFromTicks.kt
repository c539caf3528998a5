/*
 * Gets a one-off fair price for a contract by subscribing to its market data and taking the first
 * matching last-trade tick. The manager resolves the contract into a TWS contract before the
 * subscription starts. A timeout returns null instead of throwing.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.price.ch.IChMarketDataFlow
import com.weldenor.trading.ib.tws.price.ch.toSingleContractTickData

import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.timeout

/**
 * Attempt to acquire a price from price tick data.
 * If the ticks time out it returns null.
 */
internal suspend fun TwsConnection.getPriceFromTicks(
  timestamp: Instant?,
  contract: Contract,
  manager: TwsContractManager,
  timeout: Duration
): Price? {
  // Only current prices are supported, so any non-null timestamp throws IllegalStateException
  // before any contract lookup.
  timestamp?.let { error("not yet implemented") }
  // The manager builds the TWS contract for a combo, while a single contract is resolved by
  // fetching its details.
  val twsContract = when (contract) {
    is Combo -> manager.createTwsContract(contract)
    else -> manager.fetchContractDetails(contract)
  }
  return try {
      // The timeout comes after the filters, so only LAST or DELAYED_LAST ticks for this contract
      // count. The price is stamped with the current time, not the tick's.
      marketData(twsContract, genericTickList = listOf("232"))
          .toSingleContractTickData(contract)
          .filterIsInstance<IChMarketDataFlow.PriceTickData>()
          .filter { it.data.tickType in listOf(TickType.DELAYED_LAST, TickType.LAST) }
          .filter { it.contract == contract }
          .timeout(timeout)
          .map { Price(now(), it.price, PriceType.FAIR) }
          .first()
      }
      catch (ex: TimeoutCancellationException) {
      // Null means no matching tick arrived within the timeout; any other exception reaches the
      // caller.
      null
  }
}
