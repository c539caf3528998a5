/*
 * Caches symbol search results per search string by extending TwsCache, with a fixed refresh
 * window that callers cannot configure. On a miss or refresh, the loader takes a connection for
 * the CONTRACTS purpose, runs the search inside it and always wraps the outcome in Loaded.Value,
 * so this loader never yields Loaded.Absent. Keys and result lists are persisted through the given
 * string and ContractDescription list serializers.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.serializer.ContractDescriptionSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.hours

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Cache für Ergebnisse von `reqMatchingSymbols`.
 *
 * Persistenz erfolgt über [CacheStoreFactory].
 *
 * TTL-Stufenmodell: refreshAfter 2-4 Stunden.
 */
class SearchSymbolCache(
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    connectionProvider: ITwsConnectionProvider,
) : TwsCache<
    String,
    List<
        SymbolSamplesResponse.ContractDescription,
        >,
    >(
        name = "twsSearchSymbol",
        keySerializer = String.serializer(),
        valueSerializer =
            ListSerializer(
                ContractDescriptionSerializer,
            ),
        stores = stores,
        parentContext = parentContext,
        refreshAfterMin = 2.hours,
        refreshAfterMax = 4.hours,
        loader = { searchKey ->
            Loaded.Value(
                connectionProvider.withConnection(
                    TwsPurpose.CONTRACTS,
                ) {
                    // The search key is passed through unchanged, with no normalization here, so
                    // queries that differ only in spelling or case become separate entries. An
                    // empty result list is cached like any other value.
                    symbolSearch(
                        searchKey,
                    )
                },
            )
        },
    )
