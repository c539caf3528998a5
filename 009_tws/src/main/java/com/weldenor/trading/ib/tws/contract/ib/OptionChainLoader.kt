/*
 * Looks up details for an underlying via the catalog's underlying-details cache getOrLoad; the !!
 * turns a null result into a NullPointerException.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

internal class OptionChainLoader(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(underlying: UnderlyingIdent): ContractDetailsResponse {
        return catalog.cacheUnderlyingDetails.getOrLoad(underlying)!!
    }
}
