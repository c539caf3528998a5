/*
 * Answers contract questions (option strikes, trading classes, expirations, future contracts, tick
 * sizes, multipliers, ISIN, symbol search) against a TWS connection. It goes through a set of
 * ehcache-backed caches that load on a miss through the connection provider. All caches share one
 * CacheManager and run their loads in this object's coroutine scope. Their save callbacks copy
 * loaded details into neighbouring caches, mostly into the conId cache, so one lookup path warms
 * the others. getContractIdent turns raw contract details back into idents and domain objects.
 * close() must run last: it stops in-flight loads before the caches are closed, and a shutdown
 * hook closes the caches if close() is never called.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.CatalogCapability
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Exchange
import com.weldenor.trading.common.contract.Execution
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionExpiration
import com.weldenor.trading.common.contract.OptionTradingClass
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.SearchHit
import com.weldenor.trading.common.contract.SearchResult
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.UnsupportedUnderlyingException
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.response.SymbolSamplesResponse
import com.weldenor.trading.ib.tws.api.type.Contract as TwsContract
import com.weldenor.trading.ib.tws.api.type.FundamentalDataRatios
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.createCacheManager
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureFamilyIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.impl.CfdDetailsCache
import com.weldenor.trading.ib.tws.contract.cache.impl.ConIdCache
import com.weldenor.trading.ib.tws.contract.cache.impl.ContinuousFutureCache
import com.weldenor.trading.ib.tws.contract.cache.impl.ExpirationCache
import com.weldenor.trading.ib.tws.contract.cache.impl.FutureSymbolCache
import com.weldenor.trading.ib.tws.contract.cache.impl.LastTradingInfo
import com.weldenor.trading.ib.tws.contract.cache.impl.OptionChainCache
import com.weldenor.trading.ib.tws.contract.cache.impl.OptionChainCacheKey
import com.weldenor.trading.ib.tws.contract.cache.impl.OptionDetailsCache
import com.weldenor.trading.ib.tws.contract.cache.impl.OptionParamsCache
import com.weldenor.trading.ib.tws.contract.cache.impl.SearchSymbolCache
import com.weldenor.trading.ib.tws.contract.cache.impl.TickSizeCache
import com.weldenor.trading.ib.tws.contract.cache.impl.UnderlyingDetailsCache
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.toInstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import org.ehcache.CacheManager
import org.ehcache.Status

/**
 * The default context pairs a SupervisorJob with Dispatchers.IO, so a failing child coroutine
 * started in this scope does not cancel its siblings or the catalog's own job.
 */
open class TwsContractCatalog(
    internal val connectionProvider: ITwsConnectionProvider,
    private val cachePolicy: CachePolicy = CachePolicy.InMemory,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : IContractCatalog,
    ContractDetailsResolver,
    CoroutineScope,
    Closeable {

    /**
     * Convenience constructor that wraps a single TwsConnection in a TwsConnectionProvider and
     * otherwise keeps the primary constructor's defaults.
     */
    constructor(
        con: TwsConnection,
        cachePolicy: CachePolicy = CachePolicy.InMemory,
        coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
    ) : this(
        TwsConnectionProvider(con),
        cachePolicy,
        coroutineContext,
    )

    /**
     * Each advertised capability is backed by a method below, for example TICK_SIZE by getTickSize
     * and EQUITY_ISIN by getEquityIsin.
     */
    override val capabilities = setOf(
        CatalogCapability.LONG_NAME,
        CatalogCapability.CONTINUOUS_FUTURE,
        CatalogCapability.FUTURE_FAMILY_MULTIPLIER,
        CatalogCapability.FUTURE_CONTRACTS,
        CatalogCapability.FUTURE_LAST_TRADING_DATE,
        CatalogCapability.TICK_SIZE,
        CatalogCapability.EQUITY_ISIN,
        CatalogCapability.SEARCH_UNDERLYINGS,
    )

    // --- CacheManager & Caches -------------------------------------------

    private val cacheManager: CacheManager = createCacheManager(this.cachePolicy)

    /**
     * Registered during construction so that the cache manager is still closed when the JVM exits
     * without close() having been called; close() unregisters it again.
     */
    private val cacheShutdownHook = Thread { closeCacheManagerQuietly() }.also {
        Runtime.getRuntime().addShutdownHook(it)
    }

    /**
     * Properties initialise in declaration order, so cacheManager above must stay before every
     * create* call, which reads it immediately. The cross-cache callbacks (such as cacheConId.put)
     * are lambdas that run only when a cache saves, which is after construction.
     */
    internal val cacheConId = createConIdCache()

    internal val cacheUnderlyingDetails = createUnderlyingDetailsCache()

    internal val cacheContinuousFuture = createContinuousFutureCache()

    internal val cacheOptionDetails = createOptionDetailsCache()

    internal val cacheCfdDetails = createCfdDetailsCache()

    internal val cacheOptionParams = createOptionParamsCache()

    internal val cacheTickSize = createTickSizeCache()

    internal val cacheFutureSymbol = createFutureSymbolCache()

    internal val cacheSearchSymbol = createSearchSymbolCache()

    internal val cacheOptionChain = createOptionChainCache()

    internal val cacheExpiration = createExpirationCache()

    /**
     * Both close() and the shutdown hook can reach this. An ehcache manager returns to
     * UNINITIALIZED after closing, so the status check turns a second call into a no-op. Any other
     * failure is only logged, because a shutdown hook has no caller to report to.
     */
    private fun closeCacheManagerQuietly() {
        try {
            if (cacheManager.status != Status.UNINITIALIZED) {
                cacheManager.close()
            }
        } catch (e: Exception) {
            logger.warn(e) { "Fehler beim Schließen des CacheManagers im Shutdown-Hook" }
        }
    }

    /**
     * Order matters: children are cancelled and joined first so that no load is still writing when
     * the caches close. The job itself is then cancelled so new work is refused. The hook is
     * removed so it does not close the manager a second time. removeShutdownHook throws
     * IllegalStateException once JVM shutdown has begun.
     */
    override fun close() {
        runBlocking {
            this@TwsContractCatalog.coroutineContext.job.children.forEach { it.cancelAndJoin() }
        }
        coroutineContext.job.cancel()
        try {
            Runtime.getRuntime().removeShutdownHook(cacheShutdownHook)
        } catch (_: IllegalStateException) {
            // JVM may already be shutting down – ignorieren
        }
        closeCacheManagerQuietly()
    }

    /**
     * Clears all TWS caches.
     */
    fun clearAllCaches() {
        logger.info { "Clearing all TWS caches..." }
        // Caches are cleared one after another, not atomically, so a load running concurrently can
        // repopulate a cache that was already cleared.
        cacheConId.clear()
        cacheUnderlyingDetails.clear()
        cacheCfdDetails.clear()
        cacheContinuousFuture.clear()
        cacheOptionDetails.clear()
        cacheOptionParams.clear()
        cacheTickSize.clear()
        cacheFutureSymbol.clear()
        cacheSearchSymbol.clear()
        cacheOptionChain.clear()
        cacheExpiration.clear()
        logger.info { "All TWS caches cleared" }
    }

    // --------------------------------------------------------------

    override suspend fun getOptionStrikes(
        underlying: Underlying,
        tradingClass: String?,
    ): List<XBigNum> {
        // Merges the strikes of every option-param row left after filtering, then deduplicates and
        // sorts them. For example, rows with [100, 105] and [105, 110] give [100, 105, 110].
        val optionParams = fetchOptionParams(underlying, tradingClass)
        return optionParams.flatMap { it.strikes }.distinct().sorted()
    }

    override suspend fun getOptionTradingClasses(
        underlying: Underlying,
    ): List<OptionTradingClass> {
        // A null filter keeps all trading classes, but fetchOptionParams keeps only SMART rows
        // when any SMART row exists, so the exchange comes out null in that case.
        val optionParams = fetchOptionParams(underlying, null)
        val infos = optionParams.map {
            OptionTradingClass(
                underlying = underlying,
                tradingClass = it.tradingClass,
                multiplier = it.multiplier.toXBigNum(),
                exchange = if (it.exchange == "SMART") null else Exchange(it.exchange),
            )
        }
        // Without a SMART row, the same trading class can appear once per exchange. Such
        // duplicates are only logged, and distinctBy keeps the first occurrence of each class.
        val duplicates = infos.groupBy { it.tradingClass }.filter { it.value.size > 1 }
        if (duplicates.isNotEmpty()) {
            logger.warn { "Mehrere Optionsketten mit gleicher Tradingklasse für $underlying: $duplicates" }
        }
        return infos.distinctBy { it.tradingClass }
    }

    override suspend fun getOptionExpirations(
        tradingClass: OptionTradingClass,
    ): List<OptionExpiration> {
        val underlying = tradingClass.underlying
        val today = today()
        // One LastTradingInfo is built per last trading date of every matching param row, all
        // carrying the same underlying ident.
        val lastTradingInfos: List<LastTradingInfo> =
            fetchOptionParams(underlying, tradingClass.tradingClass)
                .flatMap { param ->
                    param.lastTradingDates.map { date ->
                        LastTradingInfo(
                            underlyingIdent = underlying.getUnderlyingIdent(),
                            tradingClass = param.tradingClass,
                            lastTradingDate = date,
                        )
                    }
                }
        // Dates before today are dropped, and today itself is kept. Each remaining date is
        // resolved concurrently through the expiration cache, and dates the cache cannot resolve
        // (null) are silently left out. If one lookup throws, coroutineScope cancels the others
        // and rethrows.
        return coroutineScope {
            lastTradingInfos
                .filter { it.lastTradingDate >= today }
                .map { info -> async { cacheExpiration.getOrLoad(info)?.let { OptionExpiration(tradingClass, it.expiration, it.lastTradingDate, it.lastTradingTime) } } }
                .awaitAll().filterNotNull()
        }
    }

    override suspend fun getEquityIsin(stock: Stock): String {
        val details = fetchContractDetails(stock)
        return details.secIdList.getValue("ISIN") ?: error("No ISIN found for $stock")
    }

    override suspend fun getFutureContracts(family: FutureFamily): List<Future> {
        // A null result from the cache throws a NullPointerException, and an empty list throws
        // IllegalArgumentException. A non-empty list whose entries all fail the exchange/currency
        // filter still returns an empty list without error.
        val idents = cacheFutureSymbol.getOrLoad(family.rootSymbol)!!
        if (idents.isEmpty()) {
            throw IllegalArgumentException("No future contracts found for ${family.rootSymbol}")
        }
        return idents
            .filter { it.exchange == family.exchange.name && it.currency == family.currency }
            .map { it.createDomainObject() }
    }

    override suspend fun getFutureLastTradingDate(future: Future): LocalDate {
        val details = fetchContractDetails(future)
        // realExpirationDate is required here; contract details without it end in a
        // NullPointerException.
        return details.realExpirationDate!!.fromTwsToLocalDate()
    }

    override suspend fun getContinuousFuture(family: FutureFamily): Future {
        val ident = FutureFamilyIdent(family.rootSymbol, family.exchange.name, family.currency)
        val details = cacheContinuousFuture.getOrLoad(ident)
            ?: error("No continuous future found for $family")
        // Whatever secType the continuous-future details carry, the copy forces them through the
        // "FUT" branch of getContractIdent. That branch builds a FutureIdent from tradingClass and
        // contractMonth, so the cast to Future holds.
        val futureDetails = details.copy(secType = "FUT")
        return getContractIdent(futureDetails).createDomainObject() as Future
    }

    override suspend fun getTickSize(contract: Contract): PriceIncrement {
        val ident = contract.getIdent()
        return cacheTickSize.getOrLoad(ident) ?: throw IllegalArgumentException("No tick size found for $contract")
    }

    override suspend fun getOptionMultiplier(option: Option): XBigNum {
        val details = fetchContractDetails(option)
        // The effective multiplier is the multiplier divided by the price magnifier. For example,
        // multiplier 100 with magnifier 10 gives 10, and a missing magnifier counts as 1.
        val multiplier = details.multiplier!!.toXBigNum()
        val priceMagnifier = details.priceMagnifier?.toXBigNum() ?: 1.toXBigNum()
        return multiplier / priceMagnifier
    }

    override suspend fun getFutureFamilyMultiplier(
        family: FutureFamily,
    ): XBigNum {
        // Only the first contract of the family, after its exchange/currency filter, is used to
        // read the multiplier and magnifier.
        val futureContracts = getFutureContracts(family)
        val future = futureContracts.firstOrNull() ?: error("No futures found for family ${family.symbol}")
        val details = fetchContractDetails(future)
        val multiplier = details.multiplier!!.let { XBigNum(it) }
        val priceMagnifier = details.priceMagnifier?.toXBigNum() ?: 1.toXBigNum()
        return multiplier / priceMagnifier
    }

    override suspend fun getOptions(
        underlying: Underlying,
        expiration: LocalDate,
        strike: XBigNum?,
        minStrike: XBigNum?,
        maxStrike: XBigNum?,
        right: Right?,
        tradingClass: String?,
    ): List<Option> {
        // A null right means both puts and calls are loaded.
        val rights = if (right == null) listOf(Right.PUT, Right.CALL) else listOf(right)

        // One option-chain lookup per right, keyed by underlying, expiration and right. A null
        // chain result throws a NullPointerException.
        val optionIdents = rights.flatMap { right ->
            val key = OptionChainCacheKey(underlying.getUnderlyingIdent(), expiration, right)
            cacheOptionChain.getOrLoad(key)!!
        }

        // minStrike and maxStrike are inclusive: with min 100 and max 110, options at strike 100
        // and 110 are both kept. Every filter passes when its argument is null.
        return optionIdents
            .asSequence()
            .filter { minStrike == null || minStrike <= it.strike }
            .filter { maxStrike == null || it.strike <= maxStrike }
            .filter { strike == null || strike == it.strike }
            .filter { right == null || right == it.right }
            .filter { tradingClass == null || tradingClass == it.tradingClass }
            .map { it.createDomainObject() }
            .toList()
    }

    /**
     * Returns an empty list, after a warning, when no option params can be loaded, so callers such
     * as getOptionStrikes return empty instead of failing.
     */
    private suspend fun fetchOptionParams(
        underlying: Underlying,
        tradingClassFilter: String?,
    ): List<SecurityDefinitionOptionalParameterResponse> {
        val ident = underlying.getUnderlyingIdent()
        val results = cacheOptionParams.getOrLoad(ident)
        if (results == null) {
            logger.warn { "No option params found for $ident" }
            return emptyList()
        }
        // The trading-class filter is checked against every row before the SMART reduction. For
        // example, with rows (SMART, X), (CBOE, X) and (CBOE, Y), filter "Y" passes this check,
        // but the SMART filter below then leaves no rows and the result is empty.
        val allTradingClasses = results.map { it.tradingClass }.distinct()
        if (tradingClassFilter != null && !allTradingClasses.contains(tradingClassFilter)) {
            throw IllegalArgumentException("Invalid tradingClass '$tradingClassFilter', Possible Values are $allTradingClasses")
        }
        val allExchanges = results.map { it.exchange }
        // When any row is on SMART, only SMART rows are kept; otherwise rows from all exchanges
        // remain.
        val smartExists = allExchanges.contains("SMART")

        // Apply filters
        return results
            .filter { param -> !smartExists || param.exchange == "SMART" } // If smart is available use it
            .filter { param -> tradingClassFilter == null || param.tradingClass == tradingClassFilter }
    }

    /**
     * The builder runs inside coroutineScope, so any coroutines it starts finish before the TWS
     * contract is returned.
     */
    suspend fun createTwsContract(contract: Combo): TwsContract = coroutineScope {
        with(ComboContractBuilder(contract, this@TwsContractCatalog)) { build() }
    }

    /**
     * A missing result is reported per kind: an unknown underlying gets
     * UnsupportedUnderlyingException, and any other contract gets IllegalArgumentException.
     */
    suspend fun fetchContractDetails(contract: Contract): ContractDetailsResponse =
        fetchContractDetailsOrNull(contract) ?: when (contract) {
            is Underlying -> throw UnsupportedUnderlyingException(contract, "IB kennt ${contract.symbol} nicht")

            else -> throw IllegalArgumentException("No contract details found for $contract")
        }

    /**
     * This when has no else, so these four branches cover every Contract subtype; types not listed
     * here, such as Future, fall under one of them. Combos have no contract details of their own,
     * and ComboContractBuilder assembles them instead.
     */
    suspend fun fetchContractDetailsOrNull(contract: Contract): ContractDetailsResponse? = when (contract) {
        is Underlying -> cacheUnderlyingDetails.getOrLoad(contract.getUnderlyingIdent())
        is Option -> cacheOptionDetails.getOrLoad(contract.getOptionIdent())
        is Cfd -> cacheCfdDetails.getOrLoad(contract.getCfdIdent())
        is Combo -> error("Combos haben keinen ContractDetails")
    }

    override suspend fun getLongName(underlying: Underlying): String {
        // A response without longName ends in a NullPointerException rather than an empty string.
        return fetchContractDetails(underlying).longName!!
    }

    /**
     * The searcher receives the cache lookups as lambdas, so repeated searches for the same symbol
     * or root symbol are answered from the caches.
     */
    override suspend fun searchUnderlyings(
        query: String,
        includeStocks: Boolean,
        includeIndexes: Boolean,
        includeFutures: Boolean,
    ): SearchResult<SearchHit> = UnderlyingSearcher(
        { symbol -> cacheSearchSymbol.getOrLoad(symbol) },
        { rootSymbol -> cacheFutureSymbol.getOrLoad(rootSymbol) },
        { ibSymbol -> loadFutureByIbSymbol(ibSymbol) },
        { underlying -> fetchContractDetailsOrNull(underlying) },
    ).search(query, includeStocks, includeIndexes, includeFutures)

    // -------------------

    suspend fun <T> useConnection(purpose: TwsPurpose = TwsPurpose.CONTRACTS, block: suspend (TwsConnection) -> T): T =
        connectionProvider.withConnection(purpose, block)

    /**
     * The contract details are resolved inside the MARKET_DATA connection block. The command's
     * local date-time is read as UTC when it is converted to an Instant.
     */
    suspend fun getEarliestHistoricalInstant(
        contract: Contract,
        whatToShow: WhatToShow,
        useRTH: Boolean,
    ): kotlin.time.Instant = useConnection(TwsPurpose.MARKET_DATA) { connection ->
        val details = fetchContractDetails(contract)
        connection.executeCommand(com.weldenor.trading.ib.tws.api.command.GetEarliestAvailableDataPointCommand(details, useRTH = useRTH, whatToShow = whatToShow)).toInstant(kotlinx.datetime.TimeZone.UTC)
    }

    /**
     * The executions are fetched when this function is called, not when the flow is collected. The
     * flow then only sends the already-sorted list, passing the catalog so each execution's
     * contract can be resolved.
     */
    suspend fun getExecutions(accountId: String? = null, startingFromTime: Instant? = null): Flow<Execution> {
        val twsExecutions = useConnection(TwsPurpose.ORDER_POSITIONS) { connection ->
            connection.fetchSortedExecutions(accountId, startingFromTime)
        }
        return channelFlow {
            sendExecutions(twsExecutions, this@TwsContractCatalog)
        }
    }

    /**
     * Every details cache feeds cacheConId on save, so a conId seen through any lookup path is
     * usually answered without a new request.
     */
    override suspend fun getContractDetailsByConId(conId: Int): ContractDetailsResponse? = cacheConId.getOrLoad(conId)

    /** conId -> internes Modell */
    suspend fun getContractByConId(conId: Int): Contract =
        getContractByConIdOrNull(conId) ?: error("No contract details found for conId $conId")

    /**
     * Returns null when the conId is unknown; otherwise the details go through getContractIdent to
     * build the domain contract.
     */
    suspend fun getContractByConIdOrNull(conId: Int): Contract? {
        val details = cacheConId.getOrLoad(conId)
        return details?.let { getContractIdent(it).createDomainObject() }
    }

    /**
     * Gives up after 10 seconds and returns null, so a slow fundamentals request cannot block the
     * caller indefinitely.
     */
    suspend fun getFundamentalDataRatios(stock: Stock): FundamentalDataRatios? =
        withTimeoutOrNull(10.seconds) {
            fetchFundamentalDataRatios(stock)
        }

    /**
     * Maps raw details to an ident by secType, and each branch requires its fields to be non-null
     * (a NullPointerException otherwise). A secType not listed here raises an error.
     */
    override suspend fun getContractIdent(details: ContractDetailsResponse): ContractIdent {
        return when (details.secType) {
            "STK" -> StockIdent(
                tickerSymbol = details.symbol!!.fromTwsStockSymbol(),
                currency = details.currency!!
            )

            "FUT" -> {
                // Futures are keyed by tradingClass rather than symbol, and by the month and year
                // parsed from contractMonth. For example, "202503" becomes March 2025.
                val (futMonth: Month, futYear: Int) = parseContractMonth(details.contractMonth!!)
                FutureIdent(
                    rootSymbol = details.tradingClass!!,
                    month = futMonth,
                    year = futYear,
                    exchange = details.exchange!!,
                    currency = details.currency!!,
                )
            }

            "OPT" -> {
                // Option underlyings are rebuilt from underSymbol using the option's own currency;
                // only stock and index underlyings are accepted.
                val underlying = when (val secType = details.underSecType) {
                    "STK" -> StockIdent(
                        tickerSymbol = details.underSymbol!!.fromTwsStockSymbol(),
                        currency = details.currency!!
                    )
                    "IND" -> IndexIdent(
                        details.underSymbol!!,
                        details.currency!!,
                    )
                    else -> error("Unknown underSecType '$secType' for $this")
                }
                // The expiration comes from realExpirationDate, not from a contract-month field.
                val optionIdent = OptionIdent(
                    underlying = underlying,
                    tradingClass = details.tradingClass!!,
                    expiration = details.realExpirationDate!!.fromTwsToLocalDate(),
                    strike = details.strike!!,
                    right = details.right!!,
                )
                optionIdent
            }

            "CMDTY" -> {
                when {
                    // A CMDTY contract is accepted only when its symbol is a known commodity CFD,
                    // and it is then keyed as a CFD.
                    CfdDetailsCache.isCommodityCfd(details.symbol!!) -> CfdIdent(
                        details.symbol!!,
                        details.currency!!,
                    )

                    else -> error("Unknown CMDTY '${details.symbol}' — not a known CFD commodity")
                }
            }

            "CFD" -> {
                // CFD details carry the IB symbol, which is mapped back to the catalog's symbol
                // before the ident is built.
                CfdIdent(
                    CfdDetailsCache.fromIbSymbol(details.symbol!!),
                    details.currency!!,
                )
            }

            "IND" -> IndexIdent(
                details.symbol!!,
                details.currency!!,
            )

            "FOP" -> {
                when (val secType = details.underSecType) {
                    "FUT" -> {
                        // A futures option needs its underlying future. The future is loaded by
                        // underConid and run through this same function (its "FUT" branch), so
                        // that conId must resolve, or a NullPointerException follows.
                        val futureDetails = cacheConId.getOrLoad(details.underConid!!)!!
                        val future = getContractIdent(futureDetails).createDomainObject()
                        require(future is Future) { "Future '$future' is not a Future." }
                        // The domain Option is built first and then asked for its ident, so
                        // futures options get the same ident form as options created elsewhere.
                        Option(
                            future,
                            details.tradingClass!!,
                            details.realExpirationDate!!.fromTwsToLocalDate(),
                            details.strike!!,
                            details.right!!,
                        ).getIdent()
                    }

                    else -> error("Unknown underSecType '$secType' for $this")
                }
            }

            else -> error("Unknown secType '${details.secType}' for $details")
        }
    }

    /**
     * Expects exactly YYYYMM. For example, "202503" gives (MARCH, 2025), while "2025-3", "2025AB"
     * or month "13" are rejected with IllegalArgumentException.
     */
    private fun parseContractMonth(contractMonth: String): Pair<Month, Int> {
        require(contractMonth.length == 6) {
            "Contract month muss 6 Zeichen haben (YYYYMM), war: '$contractMonth'"
        }
        val yearPart = contractMonth.take(4)
        val monthPart = contractMonth.substring(4, 6)
        val parsedYear = yearPart.toIntOrNull()
            ?: throw IllegalArgumentException("Ungültiges Jahr: '$yearPart'")
        val monthNumber = monthPart.toIntOrNull()
            ?: throw IllegalArgumentException("Ungültiger Monat: '$monthPart'")
        require(monthNumber in 1..12) {
            "Monat muss zwischen 1 und 12 liegen, war: $monthNumber"
        }
        return Pair(Month(monthNumber), parsedYear)
    }

    /**
     * Each factory passes this catalog as the scope and, where needed, a loader built on this
     * catalog, so cache loads can call back into catalog methods.
     */
    private fun createOptionParamsCache(): OptionParamsCache = OptionParamsCache(
        cacheManager = cacheManager,
        cachePolicy = cachePolicy,
        scope = this,
        connectionProvider = connectionProvider,
        fetchUnderlyingDetails = OptionParamsLoader(this)::invoke,
    )

    private fun createConIdCache(): ConIdCache = ConIdCache(
        cacheManager = cacheManager,
        scope = this,
        connectionProvider = connectionProvider,
        cachePolicy = cachePolicy,
        onSaveDetails = { details -> putConIdDetails(details) }
    )

    /**
     * Underlying details saved here are also put into the conId cache for later lookups by conId.
     */
    private fun createUnderlyingDetailsCache(): UnderlyingDetailsCache = UnderlyingDetailsCache(
        cacheManager = cacheManager,
        scope = this,
        cachePolicy = cachePolicy,
        connectionProvider = connectionProvider,
        onSaveOrUpdate = { _, details -> cacheConId.put(details) }
    )

    /**
     * The first-future loader feeds the continuous-future cache, and saved details are also put
     * into the conId cache.
     */
    private fun createContinuousFutureCache() = ContinuousFutureCache(
        cacheManager = cacheManager,
        scope = this,
        cachePolicy = cachePolicy,
        connectionProvider = connectionProvider,
        fetchFirstFutureDetails = { ident -> loadContinuousFuture(ident) },
        onSaveOrUpdate = { _, details -> cacheConId.put(details) }
    )

    private fun createOptionDetailsCache() = OptionDetailsCache(
        cacheManager = cacheManager,
        scope = this,
        cachePolicy = cachePolicy,
        connectionProvider = connectionProvider,
        fetchUnderlyingDetails = OptionDetailsLoader(this)::invoke,
        fetchOptionParams = OptionParamsListLoader(this)::invoke,
        onSaveOrUpdate = { optionIdent, optionDetails -> cacheConId.put(optionDetails) }
    )

    /**
     * CFD details saved here are also put into the conId cache.
     */
    private fun createCfdDetailsCache() = CfdDetailsCache(
        cacheManager = cacheManager,
        scope = this,
        cachePolicy = cachePolicy,
        connectionProvider = connectionProvider,
        onSaveOrUpdate = { _, cfdDetails -> cacheConId.put(cfdDetails) }
    )

    private fun createTickSizeCache(): TwsCache<ContractIdent, PriceIncrement> = TickSizeCache(
        cacheManager = cacheManager,
        cachePolicy = cachePolicy,
        scope = this,
        connectionProvider = connectionProvider,
        fetchContractDetails = TickSizeLoader(this)::invoke,
    )

    /**
     * Every contract found for a root symbol is stored under its future ident in the
     * underlying-details cache and also under its conId.
     */
    private fun createFutureSymbolCache(): FutureSymbolCache = FutureSymbolCache(
        cacheManager = cacheManager,
        scope = this,
        cachePolicy = cachePolicy,
        connectionProvider = connectionProvider,
        onSaveOrUpdate = { futureIdent, contractDetails ->
            cacheUnderlyingDetails.put(futureIdent, contractDetails)
            cacheConId.put(contractDetails)
        },
    )

    private fun createSearchSymbolCache(): TwsCache<String, List<SymbolSamplesResponse.ContractDescription>> =
        SearchSymbolCache(
            cacheManager = cacheManager,
            cachePolicy = cachePolicy,
            scope = this,
            connectionProvider = connectionProvider,
        )

    /**
     * Each option loaded for a chain is also stored in the option-details cache and the conId
     * cache, so later detail requests for those options can be answered from there.
     */
    private fun createOptionChainCache(): TwsCache<OptionChainCacheKey, List<OptionIdent>> = OptionChainCache(
        cacheManager = cacheManager,
        scope = this,
        cachePolicy = cachePolicy,
        connectionProvider = connectionProvider,
        fetchUnderlyingDetails = OptionChainLoader(this)::invoke,
        onSaveOrUpdate = { optionIdent, details ->
            cacheOptionDetails.put(optionIdent, details)
            cacheConId.put(details)
        },
    )

    /**
     * Expirations are loaded per underlying ident through loadExpirations.
     */
    private fun createExpirationCache(): ExpirationCache = ExpirationCache(
        cacheManager = cacheManager,
        cachePolicy = cachePolicy,
        scope = this,
        connectionProvider = connectionProvider,
        fetchOptionParams = { underlyingIdent -> loadExpirations(underlyingIdent) },
    )

    companion object {
        private val logger = KotlinLogging.logger {}

        // The currency is upper-cased first, so "usd" also maps to SMART. EUR and CHF map to
        // EUREX, USD and CAD map to SMART, and GBP or any other currency returns null.
        fun determineOptionExchange(currency: String): String? = when (currency.uppercase()) {
            "EUR" -> "EUREX"
            "CHF" -> "EUREX"
            "GBP" -> null
            "USD" -> "SMART"
            "CAD" -> "SMART"
            else -> null
        }
    }
}
