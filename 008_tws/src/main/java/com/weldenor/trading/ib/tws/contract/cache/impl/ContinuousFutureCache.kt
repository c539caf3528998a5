/*
 * Caches contract details for continuous futures, keyed by a future family, and loads them over a
 * TWS connection. On a load, the injected lambda first fetches the family's first future. TWS is
 * then asked for a CONTFUT contract built from that future's conId and symbol plus the key's
 * exchange, root symbol and currency. A successful load is reported through onSaveOrUpdate before
 * it is returned to the cache. Lookups and lifecycle calls all pass straight to one TwsCache.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureFamilyIdent
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ContinuousFutureCache(
    private val connectionProvider: ITwsConnectionProvider,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    refreshAfterMin: Duration = 1.toDuration(DurationUnit.DAYS),
    refreshAfterMax: Duration = 2.toDuration(DurationUnit.DAYS),
    private val fetchFirstFutureDetails: suspend (FutureFamilyIdent) -> ContractDetailsResponse,
    private val onSaveOrUpdate: suspend (FutureFamilyIdent, ContractDetailsResponse) -> Unit,
) {
    private val cache = TwsCache(
        namespace = "twsContinuousFuture",
        keySerializer = FutureFamilyIdent.serializer(),
        valueSerializer = ContractDetailsResponse.serializer(),
        stores = stores,
        parentContext = parentContext,
        refreshAfterMin = refreshAfterMin,
        refreshAfterMax = refreshAfterMax,
        // Uses the first future of the family to look up the matching continuous contract
        load = { key ->
            val first = fetchFirstFutureDetails(key)
            val details = connectionProvider.withConnection(TwsPurpose.CONTRACTS) {
                // A null conId on the first future makes the load throw at the `!!`. A response
                // whose secType is not CONTFUT fails the require below. In both cases
                // onSaveOrUpdate is skipped and no Loaded.Value is returned.
                it.fetchSingleContractDetails(
                    Contract(
                        conId = first.conId!!,
                        symbol = first.symbol,
                        secType = "CONTFUT",
                        exchange = key.exchange,
                        tradingClass = key.rootSymbol,
                        currency = key.currency,
                    )
                )
            }
            require(details.secType == "CONTFUT")
            onSaveOrUpdate(key, details)
            Loaded.Value(details)
        }
    )

    suspend fun getOrLoad(key: FutureFamilyIdent): ContractDetailsResponse? = cache.getOrLoad(key)
    suspend fun get(key: FutureFamilyIdent): ContractDetailsResponse? = cache.get(key)
    /**
     * The caller supplies the value here, so this class does not call onSaveOrUpdate for it.
     */
    suspend fun put(key: FutureFamilyIdent, value: ContractDetailsResponse) = cache.put(key, value)

    suspend fun start() = cache.start()

    suspend fun close() = cache.close()

    suspend fun clear() = cache.clear()
}
