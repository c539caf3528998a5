/*
 * Returns an underlying's option-parameter responses through cacheOptionParams.getOrLoad.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

suspend fun TwsContractCatalog.loadExpirations(
    underlyingIdent: UnderlyingIdent
): List<SecurityDefinitionOptionalParameterResponse> {
    // The !! turns a null result into a NullPointerException.
    return cacheOptionParams.getOrLoad(underlyingIdent)!!
}
