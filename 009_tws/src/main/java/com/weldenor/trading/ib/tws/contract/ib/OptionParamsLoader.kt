/*
 * Reads details for an underlying via getOrLoad on the catalog's underlying-details cache, and a
 * null result reaches the caller unchanged.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

internal class OptionParamsLoader(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(underlyingIdent: UnderlyingIdent): ContractDetailsResponse? {
        return catalog.cacheUnderlyingDetails.getOrLoad(underlyingIdent)
    }
}
