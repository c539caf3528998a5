/*
 * Stores a contract-details response in the cache that matches the kind of ident derived from it.
 * Options, underlyings and CFDs each go to their own cache, and combos are rejected.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ComboIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

suspend fun TwsContractCatalog.putConIdDetails(details: ContractDetailsResponse) {
    // For a ComboIdent, error throws IllegalStateException, so combo details are never cached and
    // the caller gets the exception.
    when (val ident = getContractIdent(details)) {
        is ComboIdent -> error("ComboContractDetails are not supported.")
        is OptionIdent -> cacheOptionDetails.put(ident, details)
        is UnderlyingIdent -> cacheUnderlyingDetails.put(ident, details)
        is CfdIdent -> cacheCfdDetails.put(ident, details)
    }
}
