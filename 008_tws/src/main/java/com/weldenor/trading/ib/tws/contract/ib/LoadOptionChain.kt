package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

/** Vollständige Details für einen [UnderlyingIdent]. */
internal suspend fun TwsContractCatalog.loadOptionChain(ident: UnderlyingIdent): ContractDetailsResponse =
    cacheUnderlyingDetails.getOrLoad(ident) ?: error("Underlying $ident nicht auflösbar")
