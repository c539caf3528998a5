package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

/** Verfallsdaten für [UnderlyingIdent]. */
internal suspend fun TwsContractCatalog.loadExpirations(underlyingIdent: UnderlyingIdent): List<SecurityDefinitionOptionalParameterResponse> =
    cacheOptionParams.getOrLoad(underlyingIdent) ?: error("Keine Optionsparameter für $underlyingIdent")
