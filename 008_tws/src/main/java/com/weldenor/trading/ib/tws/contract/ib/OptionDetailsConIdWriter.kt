/*
 * Records an option's contract details in the catalog's cacheConId only, so unlike
 * OptionChainCacheWriter it leaves cacheOptionDetails untouched.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent

class OptionDetailsConIdWriter(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(
        optionIdent: OptionIdent,
        optionDetails: ContractDetailsResponse
    ) {
        catalog.cacheConId.put(optionDetails)
    }

}
