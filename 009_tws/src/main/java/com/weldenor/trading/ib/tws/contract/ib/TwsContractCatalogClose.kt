/*
 * Closes eleven of the catalog's caches one after another; if one close call throws, the caches
 * after it are not closed.
 */
package com.weldenor.trading.ib.tws.contract.ib

suspend fun TwsContractCatalog.closeCaches() {
    cacheConId.close()
    cacheUnderlyingDetails.close()
    cacheContinuousFuture.close()
    cacheOptionDetails.close()
    cacheCfdDetails.close()
    cacheOptionParams.close()
    cacheTickSize.close()
    cacheFutureSymbol.close()
    cacheSearchSymbol.close()
    cacheOptionChain.close()
    cacheExpiration.close()
}
