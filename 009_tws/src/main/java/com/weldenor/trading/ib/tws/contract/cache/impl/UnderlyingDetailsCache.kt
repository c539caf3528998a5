/*
 * Caches IB contract details for underlying instruments (stocks, futures, indices) keyed by a
 * polymorphic UnderlyingIdent, backed by a TwsCache built once at construction. Reads and writes
 * go straight to that TwsCache, and the only way new data is produced is the loader lambda in
 * createEhCache. The loader fetches one contract's details over a TWS connection opened for the
 * CONTRACTS purpose and checks the returned secType against the ident's subtype. It then reports
 * the result through onSaveOrUpdate. Keys and values are stored as JSON, with XBigNum handled by a
 * contextual serializer.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.NullableJsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.contract.ib.createTwsContract
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import org.ehcache.CacheManager
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * Polymorphic cache for underlying contract details.
 * Uses [UnderlyingIdent.serializer] to support all underlying types (Stock, Future, Index).
 * Provides reverse lookup: for any underlying (stock, future, index), get the underlying details.
 *
 * The cache logs a warning when the fetched data does not match the expected ident type.
 */
class UnderlyingDetailsCache(
    cacheManager: CacheManager,
    private val scope: CoroutineScope,
    cachePolicy: CachePolicy,
    private val connectionProvider: ITwsConnectionProvider,
    private val refreshAfterMin: Duration = 1.days,
    private val refreshAfterMax: Duration = 2.days,
    private val onSaveOrUpdate: (UnderlyingIdent, ContractDetailsResponse) -> Unit,
) {
    companion object {
        /**
         * Used only by the loader's secType warnings.
         */
        private val log = KotlinLogging.logger {}
    }

    /**
     * Constructor properties are set before this initializer runs, so createEhCache can already
     * read scope, connectionProvider, refreshAfterMin and refreshAfterMax.
     */
    private val ehCache: TwsCache<UnderlyingIdent, ContractDetailsResponse> = createEhCache(cacheManager, cachePolicy)

    /**
     * When this loads, the value comes from the loader below, which gives null if TWS returns no
     * contract details.
     */
    suspend fun getOrLoad(key: UnderlyingIdent): ContractDetailsResponse? = ehCache.getOrLoad(key)

    fun get(key: UnderlyingIdent): ContractDetailsResponse? = ehCache.get(key)

    /**
     * Writes directly without calling onSaveOrUpdate, which only the loader invokes.
     */
    fun put(key: UnderlyingIdent, value: ContractDetailsResponse) = ehCache.put(key, value)

    suspend fun close() = ehCache.close()

    fun clear() = ehCache.clear()

    private fun createEhCache(
        cacheManager: CacheManager,
        cachePolicy: CachePolicy
    ): TwsCache<UnderlyingIdent, ContractDetailsResponse> {
        val cacheEntriesLimitHeap = 100_000L
        // A disk entry limit of 500 is passed only for a Persistent policy; every other policy
        // passes null.
        val cacheEntriesLimitDisk = if (cachePolicy is CachePolicy.Persistent) 500L else null

        val identSerializer = JsonEhcacheSerializer<UnderlyingIdent>(
            UnderlyingIdent.serializer(),
            Json {
                serializersModule = SerializersModule {
                    // Idents can contain XBigNum fields with no fixed serializer, so
                    // XBigNumAsStringSerializer is registered contextually.
                    contextual(XBigNum::class, XBigNumAsStringSerializer)
                }
            }
        )

        val responseSerializer = NullableJsonEhcacheSerializer<ContractDetailsResponse>(
            ContractDetailsResponse.serializer(),
            Json {
                serializersModule = SerializersModule {
                    // The response JSON needs the same XBigNum registration as the ident JSON,
                    // because both Json instances are built separately.
                    contextual(XBigNum::class, XBigNumAsStringSerializer)
                }
            }
        )

        // The refresh bounds default to 1 and 2 days from the constructor, while the final
        // duration argument is fixed at 7 days. The ident is turned into a TWS contract and
        // fetched as a single contract; a null fetch ends the block early, skipping
        // onSaveOrUpdate.
        return TwsCache<UnderlyingIdent, ContractDetailsResponse>(
            cacheManager,
            scope,
            "UnderlyingDetailsCache",
            cacheEntriesLimitHeap,
            cacheEntriesLimitDisk,
            identSerializer,
            responseSerializer,
            UnderlyingIdent::class.java,
            refreshAfterMin,
            refreshAfterMax,
            7.days,
        ) loader@{ underlyingIdent ->
            val response: ContractDetailsResponse? =
                connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
                    val contractDetails = con.fetchSingleContractDetailsOrNull(
                        createTwsContract(underlyingIdent) as IContract
                    ) ?: return@withConnection null

                    // Validate that the returned asset type matches the expected ident type
                    val isValidMatch: Boolean = when (contractDetails.secType) {
                        "STK" -> underlyingIdent is StockIdent
                        "FUT" -> underlyingIdent is FutureIdent
                        "IND" -> underlyingIdent is IndexIdent
                        else -> {
                            // For unknown asset types, we allow it but log a warning
                            log.warn { "Unknown SecType '${contractDetails.secType}' for $underlyingIdent (conId=${contractDetails.conId})" }
                            // Unknown secTypes count as a match, so they get only the unknown-type
                            // warning and never the mismatch warning.
                            true
                        }
                    }

                    // A mismatch is only logged, not rejected. For example, an "FUT" response for
                    // a StockIdent is still passed to onSaveOrUpdate and returned.
                    if (!isValidMatch) {
                        log.warn { "SecType mismatch: expected ${contractDetails.secType} for $underlyingIdent but got ${contractDetails.secType}-details (conId=${contractDetails.conId})" }
                    }

                    // The callback runs inside withConnection, before the value is handed back to
                    // the cache.
                    onSaveOrUpdate(underlyingIdent, contractDetails)
                    return@withConnection contractDetails
                }
            return@loader response
        }
    }
}
