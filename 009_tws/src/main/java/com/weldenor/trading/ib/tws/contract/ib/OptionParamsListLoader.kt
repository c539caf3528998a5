/*
 * Fetches the list of option parameter responses for an underlying via getOrLoad on the catalog's
 * option-params cache; a null result reaches callers unchanged.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

internal class OptionParamsListLoader(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(underlyingIdent: UnderlyingIdent): List<SecurityDefinitionOptionalParameterResponse>? {
        return catalog.cacheOptionParams.getOrLoad(underlyingIdent)
    }
}
