/*
 * Files incoming contract details into a per-type cache chosen by the ident that getContractIdent
 * derives from them. Combo idents throw instead of being stored, and non-US listings of USD stocks
 * are logged and dropped rather than cached as underlyings.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.isNonUsListingOfUsdStock
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ComboIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

/**
 * Legt gelieferte Kontraktdetails je nach [ContractIdent] im passenden Cache ab.
 */
internal suspend fun TwsContractCatalog.storeContractDetails(details: ContractDetailsResponse) {
    // A ComboIdent fails through error with an IllegalStateException, so callers see a failure
    // rather than a silent skip.
    when (val ident = getContractIdent(details)) {
        is ComboIdent ->        error("ComboContractDetails are not supported.")
        is OptionIdent ->       cacheOptionDetails.put(ident, details)
        // Nicht-US-Listings von USD-Aktien werden nicht übernommen
        is UnderlyingIdent -> {
            if (details.isNonUsListingOfUsdStock()) {
                logger.warn {
                    "Nicht-US-Listing ${details.symbol}/${details.currency} (primaryExchange=${details.primaryExchange}, conId=${details.conId}) nicht als $ident übernommen"
                }
                // Returning leaves cacheUnderlyingDetails without this listing, so only other
                // listings can fill this ident.
                return
            }
            cacheUnderlyingDetails.put(ident, details)
        }
        is CfdIdent ->          cacheCfdDetails.put(ident, details)
    }
}
