/*
 * Handles each incoming price signal by entering a trade through the strategy, or, when no usable
 * desk is found for the account, setting the strategy state to an error. It fetches the desk from
 * the shared desk map, then either calls the strategy's entry routine or records the failure.
 * Shared mutable references let outside code see whether an entry is running and how many signals
 * were handled.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class EntrySignalCollector(
    private val entering: Ref.BooleanRef,
    private val desks: StateFlow<Map<AccountKey, Desk>>,
    private val account: String,
    private val strategy: MMSStrategy,
    private val market: Market,
    private val transmit: Boolean,
    private val quantity: Int,
    private val targetPriceLong: Double?,
    private val maxDeviationLong: Double?,
    private val targetPriceShort: Double,
    private val maxDeviationShort: Double,
    private val tpShort: Double?,
    private val slShort: Double?,
    private val signalsTraded: Ref.IntRef,
) : FlowCollector<PriceSignal> {
    override suspend fun emit(value: PriceSignal) {
        MMSStrategy.logger.info { "MMS: Signal angenommen ${value.direction} — Einstieg wird ausgeführt" }
        // The flag is raised before the awaited desk lookup, so it stays true while this call is
        // suspended.
        entering.element = true
        val desk = desks.awaitHealthyDesk(account)
        // A null desk and a desk whose orders are null both take the abort branch.
        if (desk?.orders != null) {
            strategy.enterSignal(
                market = market,
                desk = desk,
                transmit = transmit,
                quantity = quantity,
                targetPriceLong = targetPriceLong,
                maxDeviationLong = maxDeviationLong,
                targetPriceShort = targetPriceShort,
                maxDeviationShort = maxDeviationShort,
                tpShort = tpShort,
                slShort = slShort,
                signal = value,
            )
        } else {
            MMSStrategy.logger.warn { "MMS: Einstieg abgebrochen — Konto $account nicht handelbar" }
            // The update copies the current state, so fields other than status and message are
            // kept.
            strategy.state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.AccountNotTradable,
                )
            }
        }
        // The counter is raised on both branches, so an aborted entry still counts as a handled
        // signal.
        signalsTraded.element += 1
        entering.element = false
    }
}
