/*
 * Adds a catalog lookup that passes an IB symbol to its future-symbol cache and returns that
 * cache's map of string keys to FutureIdent lists.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent

internal suspend fun TwsContractCatalog.loadFutureByIbSymbol(
  symbol: String
): Map<String, List<FutureIdent>> =
  cacheFutureSymbol.loadByIbSymbol(symbol)
