package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.strategy.state.EgsOrderStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.datetime.atStartOfDayIn

/** Waits for today's opening price of [contract]: the open of its first regular-session candle of the day. */
internal suspend fun Desk.awaitOpenPrice(contract: Contract): XBigNum {
    // The day starts at midnight New York time, so rthOnly leaves the first regular-session
    // minute. Candles without an open are skipped, so the call suspends until one has an open.
    val dayStart = today(newYorkTimezone).atStartOfDayIn(newYorkTimezone)
    return prices.candleFlow(contract, CandleSize.M1, dayStart, rthOnly = true)
        .mapNotNull { it.open }
        .first()
}

/** Follows the order behind [initial] until [strategy] can classify its state as a result. */
internal suspend fun IOrderManager.awaitAcknowledgement(initial: OrderState, strategy: EgsStrategy): EgsOrderStatus =
    stateFlow(initial)
        .mapNotNull { strategy.classify(it) }
        .first()

/** Waits for the broker's answer to one placed EGS order and records it as the row's result. */
internal suspend fun EgsStrategy.awaitPlacedResponse(orders: IOrderManager, placed: EgsStrategy.Placed) {
    // The result row is written only after the broker's answer is classified. Until then the row
    // is left as it was.
    val status = monitorUntilAcknowledged(orders, placed.initialState)
    upsertResult(placed.symbol, placed.assetKey, placed.account, status)
}

/** Suspends until the order behind [initial] reports a state other than [initial] and returns it. */
internal suspend fun IOrderManager.awaitStateChange(initial: OrderState): OrderState =
    stateFlow(initial).first { it != initial }
