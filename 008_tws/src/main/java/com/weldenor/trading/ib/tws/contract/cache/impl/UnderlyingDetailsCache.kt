/*
 * Keeps TWS contract details per underlying identifier in a named, serialized cache and fetches
 * entries from a TWS connection whenever the cache asks for one. Reads, writes and lifecycle calls
 * are passed straight to TwsCache, which calls back into load through the bound loadBlock. load
 * asks one connection for the details and turns an unknown contract into an absent result.
 * Otherwise it logs any mismatch between the security type and the identifier's kind, then hands
 * the details to onSaveOrUpdate before returning them.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.contract.ib.createTwsContract

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * Caches the TWS contract details of underlyings, loading missing entries from the TWS.
 */
class UnderlyingDetailsCache(
    private val connectionProvider: ITwsConnectionProvider,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    refreshAfterMin: Duration = 1.days,
    refreshAfterMax: Duration = 2.days,
    private val onSaveOrUpdate: suspend (UnderlyingIdent, ContractDetailsResponse) -> Unit,

) {
    /**
     * Keys and values are stored with their serializers, and the refresh bounds (default one and
     * two days) are passed on unchanged.
     */
    private val cache = TwsCache(
        "twsUnderlyingDetails",
        UnderlyingIdent.serializer(),
        ContractDetailsResponse.serializer(),
        stores,
        parentContext,
        refreshAfterMin = refreshAfterMin,
        refreshAfterMax = refreshAfterMax,
        loadBlock = this::load,
    )

    suspend fun getOrLoad(key: UnderlyingIdent): ContractDetailsResponse? = cache.getOrLoad(key)
    suspend operator fun get(key: UnderlyingIdent): ContractDetailsResponse? = cache.get(key)

    suspend fun put(key: UnderlyingIdent, value: ContractDetailsResponse)  = cache.put(key, value)

    suspend fun start() = cache.start()
    suspend fun close() = cache.close()
    suspend fun clear() = cache.clear()

    private suspend fun load(underlyingIdent: UnderlyingIdent): Loaded<ContractDetailsResponse> {

        // The connection is requested for the CONTRACTS purpose and held only while the single
        // details request runs.
        val response = connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            con.fetchSingleContractDetailsOrNull(createTwsContract(underlyingIdent))
        }

        // A null response returns Absent without calling onSaveOrUpdate.
        if (response == null) {
            return Loaded.Absent("Die TWS kennt $underlyingIdent nicht")
        }

        // The secType check below only warns: a mismatched or unknown type is still passed to the
        // callback and returned. For example, "IND" details for a StockIdent log a warning and
        // continue.
        val details = response

        // Optionaler Check: Entspricht der SecType dem erwarteten Typ?
        when (details.secType) {
            "FUT" -> if (underlyingIdent !is FutureIdent) {
                log.warn { "SecType mismatch: expected FUT for $underlyingIdent but got FUT-details (conId=${details.conId})" }
            }
            "IND" -> if (underlyingIdent !is IndexIdent) {
                log.warn { "SecType mismatch: expected IND for $underlyingIdent but got IND-details (conId=${details.conId})" }
            }
            "STK" -> if (underlyingIdent !is StockIdent) {
                log.warn { "SecType mismatch: expected STK for $underlyingIdent but got STK-details (conId=${details.conId})" }
            }
            else -> log.warn { "Unknown SecType '${details.secType}' for $underlyingIdent (conId=${details.conId})" }
        }

        // The callback runs before the value is returned, so an exception here makes the whole
        // load fail.
        onSaveOrUpdate(underlyingIdent, details)

        return Loaded.Value(details)

    }

    companion object {
        /**
         * Shared by all instances and used only for the secType warnings in load.
         */
        private val log = KotlinLogging.logger {  }
    }

}
