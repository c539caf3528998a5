/*
 * Stores continuous-future details only in the conId cache; put receives the details alone, no
 * family ident.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureFamilyIdent

internal suspend fun TwsContractCatalog.storeContinuousFuture(
    familyIdent: FutureFamilyIdent,
    details: ContractDetailsResponse
) {
    cacheConId.put(details)
}
