/*
 * Caches contract details for continuous futures, keyed by future family, in a TwsCache and
 * delegates every public call to it. On a load, the loader fetches the family's first future
 * through an injected function. It then builds a CONTFUT contract from that future's conId and
 * symbol and the key's exchange, root symbol and currency. It asks a contracts connection for that
 * contract's details, checks that the type is CONTFUT, reports the result to onSaveOrUpdate and
 * returns it as the cached value. Only persistent policies get a disk tier.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureFamilyIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import org.ehcache.CacheManager
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

class ContinuousFutureCache(
    cacheManager: CacheManager,
    private val scope: CoroutineScope,
    cachePolicy: CachePolicy,
    private val connectionProvider: ITwsConnectionProvider,
    private val refreshAfterMin: Duration = 1.days,
    private val refreshAfterMax: Duration = 2.days,
    private val fetchFirstFutureDetails: suspend (FutureFamilyIdent) -> ContractDetailsResponse,
    private val onSaveOrUpdate: (FutureFamilyIdent, ContractDetailsResponse) -> Unit,
) {

    /**
     * Built once during construction; it reads the scope property, which the constructor has
     * already set.
     */
    private val ehCache = createEhCache(cacheManager, cachePolicy)

    /**
     * Suspending counterpart of get; values for this cache come from the loader defined in
     * createEhCache.
     */
    suspend fun getOrLoad(key: FutureFamilyIdent): ContractDetailsResponse? =
        ehCache.getOrLoad(key)

    fun get(key: FutureFamilyIdent): ContractDetailsResponse? =
        ehCache.get(key)

    /**
     * Stores the value directly and does not call onSaveOrUpdate, which only the loader does.
     */
    fun put(key: FutureFamilyIdent, value: ContractDetailsResponse) =
        ehCache.put(key, value)

    suspend fun close() =
        ehCache.close()

    fun clear() =
        ehCache.clear()

    private fun createEhCache(
        cacheManager: CacheManager,
        cachePolicy: CachePolicy,
    ): TwsCache<FutureFamilyIdent, ContractDetailsResponse> =
        TwsCache(
            cacheManager = cacheManager,
            scope = scope,
            cacheName = "ContinuousFutureCache",
            heapEntries = 1_00_000L,
            // only persistent caches get a disk tier
            diskSizeMB = if (cachePolicy is CachePolicy.Persistent) 500L else null,
            keySerializer = JsonEhcacheSerializer(FutureFamilyIdent.serializer(), Json {
                // Key and value each get their own Json instance, and both encode XBigNum fields
                // as strings.
                serializersModule = SerializersModule {
                    contextual(XBigNum::class, XBigNumAsStringSerializer)
                }
            }),
            valueSerializer = JsonEhcacheSerializer(ContractDetailsResponse.serializer(), Json {
                serializersModule = SerializersModule {
                    contextual(XBigNum::class, XBigNumAsStringSerializer)
                }
            }),
            keyJavaClass = FutureFamilyIdent::class.java,
            refreshAfterMin = refreshAfterMin,
            refreshAfterMax = refreshAfterMax,
            maxIdle = 7.days,
            loader = { key ->
                connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
                    // Step 1: fetch the first future contract
                    val firstFuture: ContractDetailsResponse = fetchFirstFutureDetails(key)
                    // The continuous contract takes its symbol from the first future, not from the
                    // key.
                    val newSymbol = firstFuture.symbol

                    // Step 2: build the continuous future contract
                    val contFutureContract = Contract(
                        conId = firstFuture.conId!!,
                        symbol = newSymbol,
                        secType = "CONTFUT",
                        exchange = key.exchange,
                        tradingClass = key.rootSymbol,
                        currency = key.currency
                    )

                    // Step 3: fetch the continuous future details
                    val contFutureDetails = con.fetchSingleContractDetails(contFutureContract)
                    // Throws IllegalArgumentException for any other type, so onSaveOrUpdate is
                    // skipped and no value is produced.
                    require(contFutureDetails.secType == "CONTFUT")

                    // Runs on every successful load, before the value is returned.
                    onSaveOrUpdate(key, contFutureDetails)

                    contFutureDetails
                }
            },
        )
}
