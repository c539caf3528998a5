/*
 * Caches each underlying's list of option parameter responses from TWS by wrapping a TwsCache set
 * up for this data. All public methods delegate to that one cache. Its loader first resolves the
 * underlying's contract details through the injected function. It then borrows a CONTRACTS
 * connection to request the option parameters. Disk storage is added only under a Persistent
 * policy.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.NullableJsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.SecurityDefinitionOptionalParameterResponseSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer

import org.ehcache.CacheManager

class OptionParamsCache(
    cacheManager: CacheManager,
    cachePolicy: CachePolicy,
    private val scope: CoroutineScope,
    private val connectionProvider: ITwsConnectionProvider,
    private val refreshAfterMin: Duration = 1.days,
    private val refreshAfterMax: Duration = 2.days,
    private val fetchUnderlyingDetails: suspend (UnderlyingIdent) -> ContractDetailsResponse?,
) {
    /**
     * Built in a property initializer that reads the constructor properties (scope, refresh
     * bounds, connection provider), which are assigned before it runs, so it must not depend on
     * properties declared below it.
     */
    private val ehCache = createEhCache(cacheManager, cachePolicy)

    /**
     * Runs the loader when the key is not cached. It yields null when the loader gets no contract
     * details, because no connection is opened then.
     */
    suspend fun getOrLoad(key: UnderlyingIdent): List<SecurityDefinitionOptionalParameterResponse>? =
        ehCache.getOrLoad(key)

    /**
     * Plain lookup that never invokes the loader.
     */
    fun get(key: UnderlyingIdent): List<SecurityDefinitionOptionalParameterResponse>? {
        return ehCache.get(key)
    }

    /**
     * Stores a value directly, bypassing the loader and any TWS request.
     */
    fun put(key: UnderlyingIdent, value: List<SecurityDefinitionOptionalParameterResponse>) {
        ehCache.put(key, value)
    }

    /**
     * Suspends because closing goes through the coroutine-based TwsCache.
     */
    suspend fun close() = ehCache.close()

    fun clear() {
        ehCache.clear()
    }

    private fun createEhCache(
        cm: CacheManager,
        policy: CachePolicy
    ) = TwsCache<UnderlyingIdent, List<SecurityDefinitionOptionalParameterResponse>>(
        cacheManager = cm,
        scope = scope,
        cacheName = "OptionParamsCache",
        heapEntries = 100_000L,
        diskSizeMB = if (policy is CachePolicy.Persistent) 500L else null,
        keySerializer = JsonEhcacheSerializer(UnderlyingIdent.serializer()),
        valueSerializer = NullableJsonEhcacheSerializer(
            ListSerializer(
                SecurityDefinitionOptionalParameterResponseSerializer
            )
        ),
        keyJavaClass = UnderlyingIdent::class.java,
        refreshAfterMin = refreshAfterMin,
        refreshAfterMax = refreshAfterMax,
        maxIdle = 7.days,
        // Resolve the underlying's contract details, then query its option parameters;
        // futures are looked up on their own exchange.
        loader = { key ->
            (fetchUnderlyingDetails(key)
                ?.let { detail ->
                    connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
                        detail.run {
                            // A FutureIdent carries its own exchange, which is passed explicitly;
                            // other idents use the overload without one.
                            if (key is FutureIdent) {
                                con.optionParams(this, key.exchange)
                            } else {
                                con.optionParams(this)
                            }
                        }
                    }
                })
        }
    )

}
