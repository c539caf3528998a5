/*
 * Stores an index's ticker symbol and currency in serializable form and rebuilds the domain Index
 * from them.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Index
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("IndexIdent")
data class IndexIdent(
    val tickerSymbol: String,
    override val currency: String
) : UnderlyingIdent() {
    /**
     * Builds a new Index from both stored fields on each call.
     */
    override fun createDomainObject(): Index {
        return Index(
            tickerSymbol = tickerSymbol,
            currency = currency
        )
    }
}
