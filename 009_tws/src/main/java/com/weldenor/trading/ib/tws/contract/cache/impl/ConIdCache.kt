/*
 * Caches TWS contract details by integer contract id in a TwsCache that holds up to 100,000 heap
 * entries and adds a 500 MB disk size only under a Persistent cache policy. Callers read and
 * insert directly, or call getOrLoad, whose loader opens a CONTRACTS connection, fetches one
 * contract's details and passes any non-null result to onSaveDetails. Keys and values are stored
 * as JSON, with XBigNum values written as strings.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.NullableJsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import org.ehcache.CacheManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

class ConIdCache(
    cacheManager: CacheManager,
    private val scope: CoroutineScope,
    internal val connectionProvider: ITwsConnectionProvider,
    cachePolicy: CachePolicy,
    private val refreshAfterMin: Duration = 1.days,
    private val refreshAfterMax: Duration = 2.days,
    internal val onSaveDetails: suspend (details: ContractDetailsResponse) -> Unit
) {

    /**
     * Built during construction, so cacheManager and cachePolicy are used only here and are not
     * kept as fields.
     */
    private val ehCache = createEhCache(cacheManager, cachePolicy)

    suspend fun getOrLoad(conId: Int): ContractDetailsResponse? {
        return ehCache.getOrLoad(conId)
    }

    private fun createEhCache(cacheManager: CacheManager, cachePolicy: CachePolicy): TwsCache<Int, ContractDetailsResponse> {
        return TwsCache(
            cacheManager,
            scope,
            "ConIdCache",
            heapEntries = 100_000,
            diskSizeMB = if(cachePolicy is CachePolicy.Persistent) 500 else null,
            JsonEhcacheSerializer(Int.serializer()),
            NullableJsonEhcacheSerializer(
                ContractDetailsResponse.serializer(),
                Json {
                    // Registers XBigNumAsStringSerializer for XBigNum so that contextual XBigNum
                    // values inside the details can be encoded by this Json instance.
                    serializersModule = SerializersModule {
                        contextual(XBigNum::class, XBigNumAsStringSerializer)
                    }
                }
            ),
            Int::class.javaObjectType,
            refreshAfterMin,
            refreshAfterMax,
            7.days
        ) { conId ->
            // Loads missing entries from TWS and hands any found details to onSaveDetails
            connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
                val contract = Contract(conId = conId)
                // The contract carries only the conId; when TWS returns null, onSaveDetails is
                // skipped and null goes back to the cache.
                val details = con.fetchSingleContractDetailsOrNull(contract)
                if(details != null) onSaveDetails(details)
                return@withConnection details
            }
        }
    }


    /**
     * Non-suspending lookup passed straight to TwsCache.get.
     */
    operator fun get(conId: Int): ContractDetailsResponse? {
        return ehCache.get(conId)
    }

    fun put(details: ContractDetailsResponse) {
        // Details without a conId have no key, so they are dropped without error, and put never
        // calls onSaveDetails.
        val conId = details.conId ?: return
        ehCache.put(conId, details)
    }

    /**
     * Suspends because TwsCache.close is suspending.
     */
    suspend fun close() {
        ehCache.close()
    }

    fun clear() = ehCache.clear()
}
