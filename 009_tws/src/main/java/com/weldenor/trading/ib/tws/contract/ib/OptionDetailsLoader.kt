/*
 * Returns details for an underlying via getOrLoad on the catalog's underlying-details cache,
 * passing a null result through to the caller unchanged.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

internal class OptionDetailsLoader(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(underlyingIdent: UnderlyingIdent): ContractDetailsResponse? {
        return catalog.cacheUnderlyingDetails.getOrLoad(underlyingIdent)
    }
}
