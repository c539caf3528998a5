/*
 * Caches contract details by conId in a TwsCache whose store is named twsConId. On a miss, the
 * loader asks a CONTRACTS connection for one contract's details, passes them to onSaveDetails and
 * hands them to the cache. A lookup that finds no contract is turned into a null result instead of
 * an error. put, start, close and clear forward to the same cache.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.optionExpiry
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.builtins.serializer

class ConIdCache(
    private val connectionProvider: ITwsConnectionProvider,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    refreshAfterMin: Duration = 1.days,
    refreshAfterMax: Duration = 2.days,
    private val onSaveDetails: suspend (ContractDetailsResponse) -> Unit,
) {
    /**
     * Entries get their expiry from optionExpiry, with refreshAfterMin and refreshAfterMax passed
     * as the cache's minInterval and maxExpiry bounds.
     */
    private val cache: TwsCache<Int, ContractDetailsResponse> = TwsCache(
        storeName = "twsConId",
        keySer = Int.serializer(),
        valueSer = ContractDetailsResponse.serializer(),
        stores = stores,
        parentContext = parentContext,
        minInterval = refreshAfterMin,
        maxExpiry = refreshAfterMax,
        expiry = { d -> d.optionExpiry() },
        loader = { conId ->
            val details = connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
                val contract: IContract = Contract(conId = conId)
                // A contract holding only conId is enough for the lookup. A null result throws the
                // private exception, so onSaveDetails runs only for details that were found.
                con.fetchSingleContractDetailsOrNull(contract)
            } ?: run {
                // Fehler behandeln bei null
                throw ConIdNotFoundException(conId)
            }
            onSaveDetails(details)
            Loaded.Value(details)
        }
    )

    /**
     * Only ConIdNotFoundException becomes null. Connection or other loader failures still
     * propagate to the caller.
     */
    suspend fun getOrLoad(conId: Int): ContractDetailsResponse? = try {
        cache.getOrLoad(conId)
    } catch (e: ConIdNotFoundException) {
        null
    }
    suspend fun get(conId: Int): ContractDetailsResponse? = cache.get(conId)

    suspend fun put(details: ContractDetailsResponse) {
        // Details with a null conId have no key, so they are dropped without being stored.
        details.conId?.let { cache.put(it, details) }
    }

    /**
     * Start / Stop Daten-Caches
     * */
    suspend fun start() = cache.start()
    suspend fun close() = cache.close()
    suspend fun clear() = cache.clear()

    /**
     * Being private, this exception is only raised by the loader and caught in getOrLoad.
     */
    private class ConIdNotFoundException(conId: Int) : RuntimeException("Keine ContractDetails für conId $conId")
}
