/*
 * Records a candle's close in both the shared last-close reference and the strategy state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Candle

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.update

class UpdateSpxPrice(
    private val strategy: MMSStrategy,
    private val lastClose: Ref.ObjectRef<Double>,
) {
    suspend fun update(bar: Candle) {
        // When the close is null, the reference and the stored SPX price both stay unchanged.
        bar.closeAsDouble?.let { lastClose.element = it }
        strategy.state.update { it.copy(spxPrice = bar.close ?: it.spxPrice) }
    }
}
