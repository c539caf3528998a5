package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 *   All of the contracts for a particular underlying with common contract properties like multiplier and exchange
 */
@Serializable
data class OptionTradingClass(
        val underlying: Underlying,
        val tradingClass: String,
        @Contextual
        val multiplier: XBigNum,
	@Serializable(with = ExchangeAsStringSerializer::class)
	val exchange: Exchange?,
) {

    /**
     * Suspends while ContractManager looks up this class's expirations, because the class itself
     * stores no expiration list.
     */
    suspend fun getExpirations() : List<OptionExpiration> {
        return ContractManager.getOptionExpirations(this)
    }

}
