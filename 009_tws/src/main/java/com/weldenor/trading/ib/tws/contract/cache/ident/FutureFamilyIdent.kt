/*
 * Serializable key that stores a future family as plain strings and turns them into a FutureFamily
 * domain object.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Exchange
import com.weldenor.trading.common.contract.FutureFamily
import kotlinx.serialization.Serializable

@Serializable
data class FutureFamilyIdent(
        val rootSymbol: String,
        val exchange: String,
        val currency: String) {
    fun createDomainObject(): FutureFamily {
        // The exchange string becomes an Exchange only here.
        return FutureFamily(rootSymbol, Exchange(exchange), currency)
    }
}
