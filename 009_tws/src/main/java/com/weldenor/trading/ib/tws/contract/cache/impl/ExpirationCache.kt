package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.cache.serializer.NullableJsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.contract.ib.resolveExchange
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.TimeZone
import org.ehcache.CacheManager

/**
 * ExpirationCache - Options/Futures Last Trading Date Cache
 *
 * Purpose: Cache metadata for active option/future contracts (last trading date, expiration)
 *
 * Origin semantics:
 * - Read request → Try ehcache → Cache miss → Origin lookup → Store in cache → Send data back
 *
 * Cache key: LastTradingInfo(underlyingIdent, lastTradingDate, tradingClass)
 * Cache value: OptionTiming
 *
 * **Deterministic Query via tradingClass**:
 * Option contracts lack globally unique identifiers (ISIN/CUSIP). For the same underlyingIdent + lastTradingDate,
 * multiple tradingClasses can exist (e.g., RUT vs RUTW, SPX vs SPXW). By including tradingClass in the cache key,
 * we ensure the origin lookup returns the correct specific contract.
 *
 * ### Two-Phase Query Architecture
 * Phase 1: reqSecDefOptParams(underlyingIdent)
 *   Purpose: Get available strikes for the tradingClass
 *   Input: underlyingIdent → Output: strikes list
 *
 * Phase 2: reqContractDetails(strike × tradingClass × expiration)
 *   Purpose: Get precise lastTradeDateOrContractMonth and realExpirationDate
 *   Strategy: Probe strikes in "nice numbers first" order until match found
 *   Input: strikes × tradingClass × lastTradingDate → Output: LastTradingDate, ExpirationDate
 *
 * ### Why "Nice Numbers First" Probing
 * - TWS API cannot query "give me ANY contract with lastTradeDate=X"
 * - reqContractDetails requires specific strike parameter
 * - Must probe available strikes until match found
 * - Dynamic grid sizing adapts to underlying's price magnitude
 *
 * ### Refresh Strategy
 * - Configurable refreshAfter range (refreshAfterMin..refreshAfterMax)
 *
 * ### Race Condition Safety
 * - **getOrLoad(key)** - Load on cache miss (preferred)
 * - Origin lookup (load function) must be idempotent (safe to compute concurrently if needed)
 *
 * @param cacheManager Shared Ehcache CacheManager instance
 * @param cachePolicy Cache storage policy
 * @param scope CoroutineScope handed to the underlying cache
 * @param connectionProvider TWS connection provider for live queries
 * @param refreshAfterMin Minimum refresh delay (default: 1.days).
 * @param refreshAfterMax Maximum refresh delay (default: 2.days).
 */
class ExpirationCache(
    cacheManager: CacheManager,
    cachePolicy: CachePolicy,
    private val scope: CoroutineScope,
    private val connectionProvider: ITwsConnectionProvider,
    private val refreshAfterMin: Duration = 1.days,
    private val refreshAfterMax: Duration = 2.days,
    private val fetchOptionParams: suspend (UnderlyingIdent) -> List<SecurityDefinitionOptionalParameterResponse>
) {

    /**
     * Initialization runs after the constructor properties are assigned, so scope is set before
     * createEhCache reads it. The load lambda calls back into this instance.
     */
    private val ehCache: TwsCache<LastTradingInfo, OptionTiming> =
        createEhCache(cacheManager, cachePolicy)

    /**
     * Misses go through load via the underlying cache. A null result means no probed strike
     * matched the key.
     */
    suspend fun getOrLoad(key: LastTradingInfo): OptionTiming? = ehCache.getOrLoad(key)

    fun get(key: LastTradingInfo): OptionTiming? = ehCache.get(key)

    fun put(key: LastTradingInfo, value: OptionTiming) = ehCache.put(key, value)

    suspend fun close() = ehCache.close()

    fun clear() = ehCache.clear()

    // ========================================
    // Origin Lookup
    // ========================================

    /**
     * Query TWS for options/futures last trading info.
     *
     * ### Two-Phase Query Architecture
     *
     * **Phase 1: reqSecDefOptParams**
     * - Purpose: Get available strikes for the tradingClass
     * - Input: underlyingIdent → Output: List<SecurityDefinitionOptionalParameterResponse>
     * - Extract: Valid strikes for the tradingClass from key.tradingClass
     *
     * **Phase 2: reqContractDetails**
     * - Purpose: Get lastTradeDateOrContractMonth and realExpirationDate
     * - Input: underlyingIdent + lastTradingDate + strike (from Phase 1)
     * - Strategy: Probe strikes in dynamic grid order until match found
     * - Output: OptionTiming(lastTradingTimestamp, lastTradingDate, expirationDate), or null if no strike matched
     *
     * ### Exception Policy
     * All exceptions propagate naturally to parent orchestrator.
     */
    private suspend fun load(lastTradingInfo: LastTradingInfo): OptionTiming? =
        connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            // PHASE 1: Get available strikes for the tradingClass
            val underlyingIdent = lastTradingInfo.underlyingIdent
            // The parameter fetch runs inside the CONTRACTS connection block, so its time counts
            // toward holding that connection.
            val optionParams = fetchOptionParams(underlyingIdent)

            // Extract strikes from all responses where tradingClass matches
            val strikes = optionParams
                .filter { it.tradingClass == lastTradingInfo.tradingClass }
                .flatMap { it.strikes }
                .distinct()
                .sorted()

            // Exchange: futures carry it directly; options resolve from the reported exchanges
            val optionExchanges = optionParams
                .filter { it.tradingClass == lastTradingInfo.tradingClass }
                .map { it.exchange }
                .distinct()
            // A future underlying carries its own exchange, so the exchanges reported by the
            // option parameters are used only for non-future underlyings.
            val exchange = if (underlyingIdent is FutureIdent) underlyingIdent.exchange
                           else resolveExchange(optionExchanges)

            // PHASE 2: Fetch contract details using nice-numbers-first probing
            val underlying = underlyingIdent.createDomainObject()

            // Use nice-numbers-first ordering for strikes
            val strikeProbingOrder = computeStrikeProbingOrder(strikes)

            val iterable = strikeProbingOrder
            var response: ContractDetailsResponse? = null

            for (strike in iterable) {
                // Query TWS with specific strike + tradingClass
                val secType = if (underlyingIdent is FutureIdent) "FOP" else "OPT"
                // Probes run one at a time, with one contract-details request per strike, until
                // one returns a contract. Only the PUT side is ever queried, and its dates are
                // taken for the whole key.
                val response1 = con.fetchSingleContractDetailsOrNull(
                    contract = Contract(
                        secType = secType,
                        symbol = underlying.tickerSymbol,
                        lastTradeDateOrContractMonth = (lastTradingInfo.lastTradingDate).toTwsString(),
                        strike = strike,
                        right = Right.PUT,
                        tradingClass = lastTradingInfo.tradingClass,
                        exchange = exchange,
                        currency = underlyingIdent.currency
                    )
                )

                // The first strike that resolves wins. Later strikes are never queried, so the
                // probe order decides how many round trips a lookup costs.
                if (response1 != null) {
                    response = response1
                    break
                }
            }

            // Null here means no strike resolved. The value serializer is nullable, so this null
            // result can be stored like any other value.
            val details = response ?: return@withConnection null

            // The !! throws a NullPointerException when the response has no realExpirationDate.
            // Per the exception policy, that propagates to the caller.
            val expiration = details.realExpirationDate!!.fromTwsToLocalDate()

            // Parse lastTradeDateOrContractMonth as a timestamp, falling back to a date-only value
            val optionTiming = try {
                // A value that does not parse as a timestamp must fail with
                // IllegalArgumentException to reach the date-only fallback. Any other exception
                // type escapes load.
                val lastTradingTimestamp = details.lastTradeDateOrContractMonth!!.fromTwsToInstant()
                OptionTiming(
                    lastTradingTime = lastTradingTimestamp,
                    // Calculate exchange-local DATE from timestamp
                    lastTradingDate = lastTradingTimestamp.toLocalDate(TimeZone.of("America/New_York")),
                    expiration
                )
            } catch (e: IllegalArgumentException) {
                // Fallback: Parse as a date without time
                OptionTiming(
                    lastTradingTime = null,
                    lastTradingDate = details.lastTradeDateOrContractMonth!!.fromTwsToLocalDate(),
                    expiration
                )
            }

            return@withConnection optionTiming
        }

    // ========================================
    // Private Helpers
    // ========================================

    private fun createEhCache(
        cacheManager: CacheManager,
        cachePolicy: CachePolicy
    ): TwsCache<LastTradingInfo, OptionTiming> {
        // Define heap sizes based on cache policy
        val heapEntries = 100_000L // 100K entries minimum
        // Only Persistent policy gets a 500 MB heap bound. Every other policy is limited by the
        // 100K entry count alone.
        val heapMB = if (cachePolicy is CachePolicy.Persistent) {
            500L // Persistent mode
        } else {
            null // Other modes: use entry count only
        }

        return TwsCache(
            cacheManager = cacheManager,
            scope = scope,
            cacheName = "ExpirationCache",
            heapEntries = heapEntries,
            diskSizeMB = heapMB,
            keySerializer = JsonEhcacheSerializer(LastTradingInfo.serializer()),
            valueSerializer = NullableJsonEhcacheSerializer(OptionTiming.serializer()),
            keyJavaClass = LastTradingInfo::class.java,
            refreshAfterMin = refreshAfterMin,
            refreshAfterMax = refreshAfterMax,
            maxIdle = 7.days,
            loader = { key -> load(key) }
        )
    }

    /**
     * These helpers do not touch instance state. computeStrikeProbingOrder is internal, so it can
     * be called directly with a plain strike list.
     */
    companion object {
        /**
         * Compute dynamic grid sizes based on strike price magnitude.
         *
         * Algorithm: 2, 5, 10, 20, 50, 100, 200, 500, 1K, 2K, 5K, 10K, 20K, 50K, 100K, 200K, 500K, 1M, ...
         * Generates: [grid_max, grid_max/2, grid_max/5] for each power of 10 down to 10
         *
         * Examples:
         * - Strike 4700 (4 digits) → grids: [1000, 500, 200, 100, 50, 20, 10, 5, 2]
         * - Strike 450000 (6 digits) → grids: [100000, 50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2]
         * - Strike 5500000 (7 digits) → grids: [1000000, 500000, 200000, 100000, ...]
         *
         * @param referenceStrike The strike price used to determine grid magnitude
         * @return List of grid sizes in order (largest to smallest)
         */
        private fun computeDynamicGridSizes(referenceStrike: XBigNum): List<Int> {
            // toInt drops the fraction, so a highest strike below 1 becomes 0 and the require
            // below throws IllegalArgumentException out of the whole load. Only the highest strike
            // is passed in, so only that one must reach 1.
            val intValue = referenceStrike.toInt()

            require(intValue > 0) { "Strike must be positive, got: $intValue" }

            val digitCount = intValue.toString().length
            // Gives 10^(digits-1). For example, 4700 has 4 digits and gives 1000, and 450000 gives
            // 100000. A single-digit strike gives 1.
            val largestPowerOf10 = (1 until digitCount).fold(1) { acc, _ -> acc * 10 }

            // Each power of 10 from the largest down to 10 adds itself, its half and its fifth.
            // For 1000 this yields 1000, 500, 200, then 100, 50, 20, and so on down to 10, 5, 2.
            // When largestPowerOf10 is 1, takeWhile stops at once, the list is empty, and every
            // strike falls through to the remaining-strikes pass.
            return generateSequence(largestPowerOf10) { it / 10 }
                .takeWhile { it >= 2 } // Stop at 2 (grid=1 is covered by the remaining-strikes pass)
                .flatMap { grid -> listOf(grid, grid / 2, grid / 5) }
                .filter { it >= 1 }
                .distinct()
                .sortedDescending()
                .toList()
        }

        /**
         * Returns strikes to probe in order of "niceness".
         *
         * Algorithm: Dynamic grid sizing + two-pass deduplication
         * 1. Compute grid sizes based on strike magnitude (e.g., 4-digit → [1000,500,200,100,50,...])
         * 2. Pick multiples for each grid size, removing duplicates
         * 3. Append remaining strikes at the end (most exotic but may exist)
         *
         * @param strikes All available strikes for the underlying
         * @return List of strikes ordered by "niceness" (most likely to exist first)
         */
        internal fun computeStrikeProbingOrder(strikes: List<XBigNum>): List<XBigNum> {
            // Returning early keeps sorted.last() from throwing when the tradingClass has no
            // strikes. The probe loop then runs zero times and load returns null.
            if (strikes.isEmpty()) return emptyList()

            val sorted = strikes.sorted()
            // The highest strike sets the grid magnitude, so low strikes are still tested against
            // the large grids first.
            val referenceStrike = sorted.last() // Use highest strike as reference
            val gridSizes = computeDynamicGridSizes(referenceStrike)

            // Pass 1: Pick multiples of each grid size, largest grid first, dedupe automatically
            val used = mutableSetOf<XBigNum>()
            val result = mutableListOf<XBigNum>()

            // Worked example: strikes [95, 100, 105, 150, 200] use reference 200 and grids 100,
            // 50, 20, 10, 5, 2. Grid 100 takes 100 and 200, grid 50 takes 150, grid 5 takes 95 and
            // 105. The order is [100, 200, 150, 95, 105].
            for (grid in gridSizes) {
                // Divisibility is tested on the truncated integer part, so a strike of 100.5
                // counts as a multiple of 100. Each strike is taken by the largest grid it fits
                // and is never repeated.
                val gridMatches = sorted.filter { strike ->
                    strike !in used && (strike.toInt() % grid == 0)
                }
                gridMatches.forEach { used.add(it) }
                result.addAll(gridMatches)
            }

            // Pass 2: Append remaining strikes that didn't match any grid
            result.addAll(sorted.filter { it !in used })

            return result
        }
    }

}
