package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.type.MarketDataType

/**
 * Maps the reported market data type to the effective one for [contract] via
 * [TwsPriceManager.effectiveMarketDataType]; used by the price flow.
 */
internal class EffectiveMarketDataTypeMapper(
    private val priceManager: TwsPriceManager,
    private val contract: Contract,
) {
    /**
     * Just delegates to the manager, so the mapping for this contract follows whatever rules the
     * manager applies.
     */
    suspend operator fun invoke(reported: MarketDataType): MarketDataType =
        priceManager.effectiveMarketDataType(reported, contract)
}
