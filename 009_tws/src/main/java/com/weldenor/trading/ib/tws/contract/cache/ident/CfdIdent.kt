/*
 * Serializable cache key holding a ticker symbol and currency; the "CfdIdent" serial name tags it
 * among ContractIdent subtypes, and createDomainObject builds the matching Cfd.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Cfd
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CfdIdent")
data class CfdIdent(val tickerSymbol: String, val currency: String) : ContractIdent() {
    override fun createDomainObject(): Cfd {
        return Cfd(tickerSymbol, currency)
    }
}
