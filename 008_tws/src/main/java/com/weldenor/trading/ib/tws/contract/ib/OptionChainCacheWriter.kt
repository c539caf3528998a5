/*
 * Stores an option's contract details in two catalog caches, first in cacheOptionDetails under its
 * OptionIdent, then in cacheConId.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent

class OptionChainCacheWriter (private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(
        optionIdent: OptionIdent,
        details: ContractDetailsResponse
    ) {
        catalog.cacheOptionDetails.put(optionIdent, details)
        // cacheConId is given only the details, so whatever it keys on comes from them rather than
        // from optionIdent.
        catalog.cacheConId.put(details)
    }
}
