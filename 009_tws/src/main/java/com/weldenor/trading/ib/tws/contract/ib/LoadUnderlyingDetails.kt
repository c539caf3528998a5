/*
 * Gets contract details for an underlying from the catalog's details cache, keyed by the
 * underlying's ident, and returns the cache's nullable result unchanged.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse

internal suspend fun TwsContractCatalog.loadUnderlyingDetails(
  underlying: Underlying
): ContractDetailsResponse? =
  cacheUnderlyingDetails.getOrLoad( underlying.getUnderlyingIdent() )
