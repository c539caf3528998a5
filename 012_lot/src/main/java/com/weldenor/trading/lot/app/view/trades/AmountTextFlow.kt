package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Maps each state to the [amount] taken from its KPIs, paired with its currency. */
private fun Flow<TradesPaneState>.amountTextFlow(
    amount: kotlin.Any?.() -> XBigNum,
): Flow<Pair<XBigNum, String>> = map { it.kpi.amount() to it.currency }
