/*
 * Configures a TwsCache that maps a search string to the list of contract descriptions the TWS
 * connection reports for it, storing both as JSON through the given serializers. The cache holds
 * up to 100000 entries on heap and adds a 500 MB disk tier only under a Persistent policy. It
 * passes TwsCache a refresh window of 2 to 4 hours and a 7-day idle limit.
 */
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
    cacheName = "SearchSymbolCache",
    heapEntries = 100000,
    diskSizeMB = if (cachePolicy is CachePolicy.Persistent) 500 else null,
    keySerializer = JsonEhcacheSerializer(String.serializer()),
    valueSerializer = JsonEhcacheSerializer(ListSerializer(ContractDescriptionSerializer)),
    keyJavaClass = String::class.java,
    refreshAfterMin = 2.hours,
    refreshAfterMax = 4.hours,
    maxIdle = 7.days,
    loader = { searchKey ->
        connectionProvider.withConnection(TwsPurpose.CONTRACTS) {
            // The search key goes unchanged to matchingSymbols on a connection taken for the
            // CONTRACTS purpose, and the list that call returns is what the cache stores for that
            // key.
            it.matchingSymbols(searchKey)
        }
    }
)
