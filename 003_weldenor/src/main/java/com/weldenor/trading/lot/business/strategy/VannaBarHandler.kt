/*
 * Routes each bar's close to two places: as a double into a shared mutable reference, and as-is
 * into the strategy's spxPrice state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OHLCV
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

internal class VannaBarHandler(
    private val strategy: VannaStrategy,
    private val lastClose: Ref.ObjectRef<Double>
) {
    suspend fun handle(bar: OHLCV) {
        // A bar without a double close leaves lastClose at its previous value.
        bar.closeAsDouble?.let { lastClose.element = it }
        strategy.state.update { s ->
            s.copy(
                spxPrice = bar.close ?: s.spxPrice
            )
        }
    }
}
