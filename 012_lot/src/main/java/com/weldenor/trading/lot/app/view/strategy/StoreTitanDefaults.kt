package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.app.relay.EquityGrowthSystemDefaults
import com.weldenor.trading.lot.app.relay.EquityGrowthSystemDefaultsStore
import com.weldenor.trading.lot.business.strategy.EquityGrowthSystemStrategy

/**
 * Stores the current Titan setup as defaults. The capital is NORM_CAPITAL
 * scaled by the selected factor; both are null when no factor is set.
 */
suspend fun storeTitanDefaults(s: TitanState) {
    // The source is stored by enum name, so renaming a TitanSource constant breaks reading older
    // defaults.
    EquityGrowthSystemDefaultsStore.store(
        EquityGrowthSystemDefaults(
            s.accountId,
            s.transmit,
            s.source.name,
            s.scaleFactor.convertedValue?.let {
                // Capital is derived only when a factor is set; for example a factor of 2 stores
                // twice NORM_CAPITAL, passed through Double so precision follows Double.
                EquityGrowthSystemStrategy.NORM_CAPITAL.toDouble().times(it).toXBigNum()
            },
            s.scaleFactor.convertedValue
        )
    )
}
