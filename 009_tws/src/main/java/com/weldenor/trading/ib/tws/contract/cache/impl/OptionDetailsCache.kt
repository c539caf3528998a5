/*
 * Caches option contract details keyed by OptionIdent in one TwsCache built at construction,
 * loading entries from TWS on a miss. The loader first resolves the underlying's details and its
 * option-chain exchanges through the injected suspend functions. It then builds an OPT or FOP
 * contract and probes the requested expiration and up to four earlier days until TWS returns
 * details whose real expiration matches. Found details are passed to onSaveOrUpdate and returned
 * to the cache. Only keys whose expiration is today or later in EXPIRY_TIME_ZONE are refreshable.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.today
import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.EXPIRY_TIME_ZONE
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.NullableJsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.contract.ib.resolveExchange
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.minus
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import org.ehcache.CacheManager

/**
 * The two fetch functions and onSaveOrUpdate are called only from the loader in createEhCache,
 * never by the public methods.
 */
class OptionDetailsCache(
    cacheManager: CacheManager,
    scope: CoroutineScope,
    private val cachePolicy: CachePolicy,
    private val connectionProvider: ITwsConnectionProvider,
    private val refreshAfterMin: Duration = 1.days,
    private val refreshAfterMax: Duration = 2.days,
    private val fetchUnderlyingDetails: suspend (UnderlyingIdent) -> ContractDetailsResponse?,
    private val fetchOptionParams: suspend (UnderlyingIdent) -> List<SecurityDefinitionOptionalParameterResponse>?,
    private val onSaveOrUpdate: (OptionIdent, ContractDetailsResponse) -> Unit,
) {
    /**
     * Built during construction, after the constructor properties the loader and refresh settings
     * read.
     */
    private val ehCache: TwsCache<OptionIdent, ContractDetailsResponse> = createEhCache(cacheManager, cachePolicy, scope)

    /**
     * Suspends because a miss can run the loader below, which calls suspend functions and opens a
     * TWS connection.
     */
    suspend fun getOrLoad(key: OptionIdent): ContractDetailsResponse? = ehCache.getOrLoad(key)

    /**
     * Not suspend, so unlike getOrLoad it cannot run the suspending loader.
     */
    fun get(key: OptionIdent): ContractDetailsResponse? = ehCache.get(key)

    /**
     * Writes straight to the cache, so onSaveOrUpdate is not called for values stored here.
     */
    fun put(key: OptionIdent, value: ContractDetailsResponse) {
        ehCache.put(key, value)
    }

    /**
     * Suspends until the underlying TwsCache has closed.
     */
    suspend fun close() {
        ehCache.close()
    }

    fun clear() = ehCache.clear()

    /**
     * Only a CachePolicy.Persistent policy gets a 500 MB disk tier; any other policy passes null
     * and keeps just the 100,000 heap entries.
     */
    private fun createEhCache(
        cacheManager: CacheManager,
        cachePolicy: CachePolicy,
        scope: CoroutineScope,
    ): TwsCache<OptionIdent, ContractDetailsResponse> =
        TwsCache(
            cacheManager = cacheManager,
            scope = scope,
            cacheName = "OptionDetailsCache",
            heapEntries = 100_000L,
            diskSizeMB = if (cachePolicy is CachePolicy.Persistent) 500L else null,
            keySerializer = JsonEhcacheSerializer<OptionIdent>(
                kSerializer = OptionIdent.serializer(),
                json = Json {
                    // Registers XBigNumAsStringSerializer for XBigNum, so contextual XBigNum
                    // fields are written as strings in stored keys.
                    serializersModule =
                        SerializersModule {
                            contextual(
                                XBigNum::class,
                                XBigNumAsStringSerializer,
                            )
                        }
                },
            ),
            valueSerializer = NullableJsonEhcacheSerializer(
                kSerializer = ContractDetailsResponse.serializer(),
                json = Json {
                    // Values use the nullable serializer variant with the same XBigNum module as
                    // the keys.
                    serializersModule =
                        SerializersModule {
                            contextual(
                                XBigNum::class,
                                XBigNumAsStringSerializer,
                            )
                        }
                },
            ),
            keyJavaClass = OptionIdent::class.java,
            refreshAfterMin = refreshAfterMin,
            refreshAfterMax = refreshAfterMax,
            maxIdle = 7.days,
            refreshable = { key -> key.expiration >= today(EXPIRY_TIME_ZONE) },
            loader = { optionIdent ->
                connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
                    // 1) Resolve underlying to get symbol/currency
                    val underlyingDetails = fetchUnderlyingDetails(optionIdent.underlying)
                    // The ident, not the fetched details, decides between FOP and OPT below.
                    val underlyingIdent = optionIdent.underlying
                    // Without underlying details there is no symbol or currency, so the loader
                    // stops before fetching option params.
                    if (underlyingDetails == null) {
                        log.warn { "Could not resolve underlying details for $optionIdent" }
                        return@withConnection null
                    }

                    // 2) Determine exchange via option chain params matching the trading class
                    val exchanges = fetchOptionParams(underlyingIdent)
                        ?.filter { it.tradingClass == optionIdent.tradingClass }
                        ?.map { it.exchange }
                        ?.distinct()
                    // Null means the params fetch failed; a list left empty by the trading-class
                    // filter still goes on to resolveExchange.
                    if (exchanges == null) {
                        log.warn { "Could not resolve option params for $optionIdent" }
                        return@withConnection null
                    }
                    val exchange = resolveExchange(exchanges)
                    // A missing exchange is only logged and loading continues; for a FutureIdent
                    // underlying the value is not used, because the future's own exchange goes
                    // into the contract.
                    if (exchange == null) {
                        log.warn { "Could not resolve exchange for $optionIdent" }
                    }

                    // For FOP, use the underlying future's exchange.
                    // For OPT, keep using resolved exchange from params.
                    val optionContract = Contract(
                        symbol = underlyingDetails.symbol,
                        secType = if (underlyingIdent is FutureIdent) "FOP" else "OPT",
                        tradingClass = optionIdent.tradingClass,
                        strike = optionIdent.strike,
                        right = optionIdent.right,
                        exchange = if (underlyingIdent is FutureIdent) underlyingIdent.exchange else exchange,
                        currency = underlyingDetails.currency,
                    )

                    // 3) Probe the expiration and up to four days before it; accept only details
                    // whose real expiration matches the requested one.
                    val testRange = (0..4).map { it -> optionIdent.expiration.minus(DatePeriod(days = it)) }
                    // For a requested expiration E this tries E, E minus 1 day, and so on down to
                    // E minus 4 days, in that order. It stops at the first match, so at most five
                    // TWS requests are made.
                    val optionDetails =
                        testRange
                            .firstNotNullOfOrNull { expiration ->
                                val probe = optionContract.copy(
                                    lastTradeDateOrContractMonth = expiration.toTwsString(),
                                )
                                // Each probe differs from optionContract only in
                                // lastTradeDateOrContractMonth.
                                val details = con.fetchSingleContractDetailsOrNull(probe)
                                // Both a missing result and a contract whose real expiration
                                // differs from the requested one return null, which moves the
                                // search on to the next earlier day.
                                if (details == null) {
                                    null
                                } else if (details.realExpirationDate!!.fromTwsToLocalDate() == optionIdent.expiration) {
                                    details
                                } else {
                                    null
                                }
                            }

                    // The secType checks only log. The details are saved and returned whatever
                    // secType they carry.
                    optionDetails?.let { details ->
                        when (details.secType) {
                            "OPT" -> {
                                // An OPT answer for a future underlying means the secType sent and
                                // the one returned disagree.
                                if (underlyingIdent is FutureIdent) {
                                    log.warn { "OPT with Future underlying for $optionIdent (secType=${details.secType})" }
                                }
                            }

                            "FOP" -> {
                                // Likewise, an FOP answer is logged if the underlying is not a
                                // future.
                                if (underlyingIdent !is FutureIdent) {
                                    log.warn { "FOP with non-Future underlying for $optionIdent (secType=${details.secType})" }
                                }
                            }

                            else -> {
                                // Unknown types are logged at error level but still pass through.
                                log.error { "Unknown security type '${details.secType}' for $optionIdent" }
                            }
                        }

                        // Runs inside the connection block, before the loader hands the value back
                        // to the cache.
                        onSaveOrUpdate(optionIdent, details)
                    }
                    // Null when none of the five probe dates produced a matching contract.
                    optionDetails
                }
            },
        )

    companion object {
        // One logger shared by all instances, used only in the loader.
        private val log = KotlinLogging.logger {}
    }
}
