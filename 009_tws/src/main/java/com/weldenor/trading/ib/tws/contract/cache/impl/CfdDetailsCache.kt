/*
 * Keeps contract details for CFD identifiers in one TwsCache that is built at construction, and
 * the public methods only delegate to it. For a load, the identifier is first turned into a TWS
 * Contract. Index tickers get IB's own CFD symbols, the listed metals are requested as
 * commodities, and every other ticker is sent as a plain CFD. Details that are found go to
 * onSaveOrUpdate and are then returned to the cache, and a missing result yields null.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.NullableJsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import org.ehcache.CacheManager

class CfdDetailsCache(
    cacheManager: CacheManager,
    private val scope: CoroutineScope,
    cachePolicy: CachePolicy,
    internal val connectionProvider: ITwsConnectionProvider,
    private val refreshAfterMin: Duration = 1.toDuration(DurationUnit.DAYS),
    private val refreshAfterMax: Duration = 2.toDuration(DurationUnit.DAYS),
    internal val onSaveOrUpdate: (CfdIdent, ContractDetailsResponse) -> Unit
) {
    /**
     * scope, connectionProvider and the refresh bounds are constructor properties, so they are
     * already set when createEhCache captures them here.
     */
    private val ehCache: TwsCache<CfdIdent, ContractDetailsResponse> =
        createEhCache(cacheManager, cachePolicy)

    suspend fun getOrLoad(key: CfdIdent): ContractDetailsResponse? {
        return ehCache.getOrLoad(key)
    }

    fun get(key: CfdIdent): ContractDetailsResponse? {
        return ehCache.get(key)
    }

    fun put(key: CfdIdent, value: ContractDetailsResponse) {
        ehCache.put(key, value)
    }

    suspend fun close() {
        ehCache.close()
    }

    fun clear() {
        ehCache.clear()
    }

    /**
     * IB TWS API uses different symbols for some indexes than the commonly known tickers.
     */
    internal fun createTwsContract(cfdIdent: CfdIdent): Contract {
        // The lookup uses the domain ticker, and null means the ticker is not an index with an
        // IB-specific symbol.
        val ibSymbol = INDEX_CFD_TO_IB[cfdIdent.tickerSymbol]
        
        // The index map is checked before the commodity set. For example, DAX becomes CFD IBDE30,
        // XAUUSD becomes CMDTY XAUUSD, and a ticker such as XYZ is sent unchanged as a CFD. All of
        // them use SMART and the identifier's currency.
        return when {
            ibSymbol != null -> Contract(
                secType = "CFD",
                symbol = ibSymbol,
                exchange = "SMART",
                currency = cfdIdent.currency
            )
            
            COMMODITY_CFDS.contains(cfdIdent.tickerSymbol) -> Contract(
                secType = "CMDTY",
                symbol = cfdIdent.tickerSymbol,
                exchange = "SMART",
                currency = cfdIdent.currency
            )
            else -> Contract(
                secType = "CFD",
                symbol = cfdIdent.tickerSymbol,
                exchange = "SMART",
                currency = cfdIdent.currency
            )
        }
    }

    private fun createEhCache(
        cacheManager: CacheManager,
        cachePolicy: CachePolicy
    ): TwsCache<CfdIdent, ContractDetailsResponse> {
        // A disk size of 100 MB is set only for a Persistent policy, and any other policy passes
        // null.
        return TwsCache(
            cacheManager = cacheManager,
            scope = scope,
            cacheName = "CfdDetailsCache",
            heapEntries = 10000L,
            diskSizeMB = when (cachePolicy) {
                is CachePolicy.Persistent -> 100L
                else -> null
            },
            keySerializer = JsonEhcacheSerializer(
                CfdIdent.serializer(),
                Json {
                    // The key and the value each get their own Json instance, and both register
                    // XBigNumAsStringSerializer as the contextual serializer for XBigNum.
                    serializersModule = SerializersModule {
                        contextual(XBigNum::class, XBigNumAsStringSerializer)
                    }
                }
            ),
            valueSerializer = NullableJsonEhcacheSerializer(
                ContractDetailsResponse.serializer(),
                Json {
                    serializersModule = SerializersModule {
                        contextual(XBigNum::class, XBigNumAsStringSerializer)
                    }
                }
            ),
            keyJavaClass = CfdIdent::class.java,
            refreshAfterMin = refreshAfterMin,
            refreshAfterMax = refreshAfterMax,
            7.toDuration(DurationUnit.DAYS),
            loader = { cfdIdent ->
                connectionProvider.withConnection(
                    TwsPurpose.CONTRACTS
                ) { con ->
                    val twsContract = createTwsContract(cfdIdent)
                    // TWS is asked for a single contract-details result, and null is handled below
                    // as "not found" rather than as an error.
                    val contractDetails = con.fetchSingleContractDetailsOrNull(twsContract)
                    
                    if (contractDetails == null) {
                        log.warn { "No contract details found for CFD $cfdIdent (IB: ${twsContract.symbol}/${twsContract.secType})" }
                        // onSaveOrUpdate is skipped here, and the nullable value serializer
                        // matches this possible null result.
                        null
                    } else {
                        // A secType other than CFD or CMDTY is only logged, and the details are
                        // still passed on and returned.
                        if (contractDetails.secType != "CFD" && contractDetails.secType != "CMDTY") {
                            log.warn { "Unexpected secType '${contractDetails.secType}' for CFD $cfdIdent (conId=${contractDetails.conId})" }
                        }
                        
                        // The callback runs inside the connection block, before the result reaches
                        // the cache, so it sees each value this loader fetches.
                        onSaveOrUpdate(cfdIdent, contractDetails)
                        contractDetails
                    }
                }
            }
        )
    }

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * This maps domain index tickers to IB CFD symbols. The values must stay distinct, because
         * the inverse map keeps only the last key for a repeated value.
         */
        private val INDEX_CFD_TO_IB = mapOf(
            "SPX" to "IBUS500",
            "DJX" to "IBUS30",
            "NDX" to "IBUST100",
            "DAX" to "IBDE30",
            "FTSE" to "IBGB100",
            "N225" to "IBJP225",
            "HSI" to "IBHK50",
            "AEX" to "IBNL25"
        )

        /**
         * Inverted mapping: IB symbol → domain ticker
         */
        fun fromIbSymbol(ibSymbol: String): String {
            // Symbols that are not in the map, commodity ones included, pass through unchanged.
            // For example, IBDE30 gives DAX and XAUUSD stays XAUUSD.
            return INDEX_CFD_FROM_IB[ibSymbol] ?: ibSymbol
        }

        /**
         * This must stay after INDEX_CFD_TO_IB, because companion properties initialize in textual
         * order and this one reads it.
         */
        private val INDEX_CFD_FROM_IB = INDEX_CFD_TO_IB.entries.associate { (k, v) -> v to k }

        // Note that these are requested from IB with secType == "CMDTY".
        private val COMMODITY_CFDS = setOf("XAUUSD", "XAGUSD")

        /**
         * Check if a CFD symbol represents a commodity (e.g., gold, silver) rather than a regular CFD.
         * @param ibSymbol IB symbol from contract details
         * @return true if this CFD represents a commodity
         */
        fun isCommodityCfd(ibSymbol: String): Boolean {
            // Commodity tickers are sent to IB unchanged, so this one set matches both domain
            // tickers and IB symbols.
            return COMMODITY_CFDS.contains(ibSymbol)
        }
    }
}
