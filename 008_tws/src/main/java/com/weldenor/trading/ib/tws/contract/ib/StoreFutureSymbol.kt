/*
 * Caches future details twice: under the future's ident in the underlying cache and in the conId
 * index.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

internal suspend fun TwsContractCatalog.storeFutureSymbol(
    futureIdent: FutureIdent,
    contractDetails: ContractDetailsResponse
) {
    // Throws ClassCastException if this FutureIdent is not also an UnderlyingIdent.
    val ident = futureIdent as UnderlyingIdent
    cacheUnderlyingDetails.put(ident, contractDetails)
    // zusätzlich im ConId-Index ablegen
    cacheConId.put(contractDetails)
}
