/*
 * Records an underlying's contract details in the catalog's cacheConId, the same single write
 * OptionDetailsConIdWriter makes for options.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

class UnderlyingDetailsConIdWriter(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(
        underlyingIdent: UnderlyingIdent,
        details: ContractDetailsResponse
    ) {
        catalog.cacheConId.put(details)
    }
}
