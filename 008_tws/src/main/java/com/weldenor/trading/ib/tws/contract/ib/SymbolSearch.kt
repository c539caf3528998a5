/*
 * Returns contract descriptions for a symbol from the catalog's cacheSearchSymbol.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse

class SymbolSearch(private val catalog: TwsContractCatalog) {
    suspend operator fun invoke(symbol: String): List<SymbolSamplesResponse.ContractDescription> =
        symbol.uppercase().let {
            catalog.cacheSearchSymbol.getOrLoad(it)
        }
}
