/*
 * Serializable cache key for one future contract, converted into a Future domain object by first
 * building its FutureFamily from the same root symbol, exchange and currency.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Exchange
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import kotlinx.datetime.Month
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("FutureIdent")
data class FutureIdent(val rootSymbol: String,
                       val month: Month,
                       val year: Int,
                       val exchange: String,
                       override val currency: String) : UnderlyingIdent() {
    override fun createDomainObject(): Future {
        // A new family is built on each call, the same way FutureFamilyIdent builds one.
        val family = FutureFamily(rootSymbol, Exchange(exchange), currency)
        return Future(
             family,
             month,
             year
        )
    }

    // Hashes the month by name so the result does not depend on enum identity.
    override fun hashCode(): Int {
        // Equal idents still hash alike, since equals compares the same five fields and equal
        // Month values share a name.
        var result = year
        result = 31 * result + rootSymbol.hashCode()
        result = 31 * result + month.name.hashCode()
        result = 31 * result + exchange.hashCode()
        result = 31 * result + currency.hashCode()
        return result
    }
}
