package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.SecurityDefinitionOptionalParameterResponseSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

import kotlinx.serialization.builtins.ListSerializer

/**
 * Cache für optionale Parameter von Optionsketten (`reqSecurityDefinitionOptionalParameter`).
 *
 * Enthält pro [UnderlyingIdent] eine Liste von [SecurityDefinitionOptionalParameterResponse]-Einträgen.
 *
 * ## Herausforderung: Underlying-Auflösung
 *
 * TWS benötigt im `reqSecurityDefinitionOptionalParameter`-Request die konkrete `conId` des Underlyings. Da
 * [UnderlyingIdent] aber nur `symbol + secType` (+ `exchange` für Futures) enthält, muss zunächst eine Contract-Details-
 * Auflösung durchgeführt werden. Für Futures wird zusätzlich `exchange` an die Optionsparams-Abfrage weitergereicht.
 *
 * Der Fetch ist daher zweistufig:
 * 1. Hole `ContractDetails` des Underlyings (liefert `conId` + `exchange`).
 * 2. Rufe `reqSecurityDefinitionOptionalParameter` mit diesen Daten auf.
 *
 * Ist das Underlying nicht auflösbar, wird ein [Loaded.Absent] geliefert.
 *
 * ## TTL
 *
 * Refresh-Fenster: 24-48h.
 */
class OptionParamsCache(
    private val connectionProvider: ITwsConnectionProvider,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    refreshAfterMin: Duration = 1.days,
    refreshAfterMax: Duration = 2.days,
    /**
     * Callback zum Auflösen des Underlyings via `reqContractDetails`.
     *
     * Wird genutzt, um aus einem [UnderlyingIdent] ein voll qualifiziertes [ContractDetailsResponse]-Objekt zu gewinnen
     * (insb. `conId`, `exchange`). Die Auflösung erfolgt außerhalb des Caches; `null` bedeutet nicht auflösbar.
     */
    private val fetchUnderlyingDetails: suspend (UnderlyingIdent) -> ContractDetailsResponse?,
) {
    /**
     * The cache is keyed by UnderlyingIdent, so a future and a stock with the same symbol get
     * separate entries. Values are whole lists, so a refresh replaces all expirations and strikes
     * of one underlying at once.
     */
    private val cache =
        TwsCache<
                UnderlyingIdent,
                List<SecurityDefinitionOptionalParameterResponse>,
                >(
            name = "twsOptionParams",
            keySerializer = UnderlyingIdent.serializer(),
            valueSerializer =
                ListSerializer(
                    SecurityDefinitionOptionalParameterResponseSerializer,
                ),
            stores = stores,
            parentContext = parentContext,
            refreshAfterMin = refreshAfterMin,
            refreshAfterMax = refreshAfterMax,
            loader = { underlyingIdent: UnderlyingIdent ->
                val contractDetails =
                    fetchUnderlyingDetails(
                        underlyingIdent,
                    )
                if (contractDetails == null) {
                    // A null result from the resolver becomes Absent instead of a request, because
                    // the option-parameter query needs the underlying's resolved details and
                    // cannot be sent without them.
                    Loaded.Absent("Underlying $underlyingIdent nicht auflösbar")
                } else {
                    // Runs only after resolution succeeds. The resolver is called outside
                    // withConnection, so no CONTRACTS connection is held while the underlying is
                    // being resolved.
                    Loaded.Value(
                        connectionProvider.withConnection(
                            TwsPurpose.CONTRACTS,
                        ) { con ->
                            when (underlyingIdent) {
                                is FutureIdent ->
                                    con.optionParams(
                                        contractDetails,
                                        underlyingIdent.exchange,
                                    )
                                else -> con.optionParams(contractDetails)
                            }
                        },
                    )
                }
            },
        )

    /** Optionsparameter des Underlyings bestimmen, ggf. über Cache. */
    suspend fun getOrLoad(
        key: UnderlyingIdent,
    ): List<SecurityDefinitionOptionalParameterResponse>? =
        cache.getOrLoad(
            key,
        )

    /** Nur aus dem Cache lesen ohne Remote-Ladung anzustoßen. */
    suspend fun get(
        key: UnderlyingIdent,
    ): List<SecurityDefinitionOptionalParameterResponse>? = cache.get(key)

    /** Explizites Bestücken des Caches (z.B. aus externen Quellen). */
    suspend fun put(
        key: UnderlyingIdent,
        value: List<SecurityDefinitionOptionalParameterResponse>,
    ) {
        // The value is stored as given and is not checked against a fetch, so a list put here is
        // served until the refresh window makes the loader replace it.
        cache.put(key, value)
    }

    /**
     * Lifecycle calls go straight to the wrapped cache. This class adds no state of its own, so
     * start, close and clear follow the order rules of the wrapped cache.
     */
    suspend fun start() = cache.start()

    suspend fun close() = cache.close()

    /**
     * Clearing drops the cached lists only. The next getOrLoad resolves the underlying again
     * through the resolver.
     */
    suspend fun clear() = cache.clear()
}
