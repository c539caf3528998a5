package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.serializer.ContractDescriptionSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.ehcache.CacheManager

/**
 * Caches the contract descriptions of the symbols matching a search [expression][String].
 */
class SearchSymbolCache(
    cacheManager: CacheManager,
    cachePolicy: CachePolicy,
    scope: CoroutineScope,
    connectionProvider: ITwsConnectionProvider
) : TwsCache<String, List<SymbolSamplesResponse.ContractDescription>>(
    cacheManager = cacheManager,
    scope = scope,
    name = "SearchSymbolCache",
    maxOffHeapSizeInMB = 100000,
    maxOnHeapSizeInMB = if (cachePolicy is CachePolicy.Persistent) 500 else null,
    keySerializer = JsonEhcacheSerializer(String.serializer()),
    valueSerializer = JsonEhcacheSerializer(ListSerializer(ContractDescriptionSerializer)),
    clazz = String::class.java,
    maxHeapDuration = 2.hours,
    maxOffHeapDuration = 4.hours,
    maxDayDuration = 7.days,
    loadOperation = { searchKey ->
        connectionProvider.withConnection(TwsPurpose.CONTRACTS) {
            // Runs on a connection taken for the CONTRACTS purpose, and the whole list returned
            // for the search key becomes the cached value. Expiry and tier sizes are set by the
            // arguments above: two hours on heap, four hours off heap, seven days overall, and an
            // on-heap limit only when the cache policy is persistent.
            matchingSymbols(searchKey)
        }
    }
)
