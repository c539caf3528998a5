package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.CfdIdent
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * Per-CFD-`(IB-symbol, currency)` cache of [ContractDetailsResponse] from IBKR.
 *
 * CFDs are requested with `secType = CFD` (or `CMDTY` for the known commodity CFDs)
 * on the `SMART` exchange.
 *
 * @property stores Factory producing the per-Cache backing stores (see
 *   [TwsCache.stores]).
 * @property parentContext Root [CoroutineContext] for the Refresh-Job (see
 *   [TwsCache.parentContext]).
 */
class CfdDetailsCache(
    private val connectionProvider: ITwsConnectionProvider,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    refreshAfterMin: Duration = 1.days,
    refreshAfterMax: Duration = 2.days,
    private val onSaveOrUpdate: suspend (CfdIdent, ContractDetailsResponse) -> Unit,
) {
    /**
     * The loader is a lambda, so load is only invoked through TwsCache on a miss or refresh, not
     * while this property is built.
     */
    private val cache = TwsCache(
        label = "twsCfdDetails",
        keySerializer = CfdIdent.serializer(),
        valueSerializer = ContractDetailsResponse.serializer(),
        stores = stores,
        parentContext = parentContext,
        refreshAfterMin = refreshAfterMin,
        refreshAfterMax = refreshAfterMax,
        loader = { load(it) },
    )
    /** Lazy Cache-or-network read. See [TwsCache.getOrLoad]. */
    suspend fun getOrLoad(key: CfdIdent): ContractDetailsResponse? = cache.getOrLoad(key)

    /** Pure Cache-read. See [TwsCache.get]. */
    suspend fun get(key: CfdIdent): ContractDetailsResponse? = cache.get(key)

    /** Direct write of a [ContractDetailsResponse]. See [TwsCache.put]. */
    suspend fun put(key: CfdIdent, value: ContractDetailsResponse) = cache.put(key, value)

    /** Starts the cache. See [TwsCache.start]. */
    suspend fun start() = cache.start()

    /** Closes the cache. See [TwsCache.close]. */
    suspend fun close() = cache.close()

    /** Clears the cache. See [TwsCache.clear]. */
    suspend fun clear() = cache.clear()

    /**
     * Builds the IB [Contract] used as the Cold-Path request, with `currency` from the Key
     * and `exchange = SMART`.
     *
     *  - Known Index-CFDs (via [INDEX_CFD_TO_IB]) use the IB symbol with `secType = CFD`
     *  - Known Commodity-CFDs (via [COMMODITY_CFDS]) use `secType = CMDTY`
     *  - All other symbols use `secType = CFD`
     */
    private fun createTwsContract(cfdIdent: CfdIdent): Contract {
        // The index lookup is checked before the commodity set, so a symbol that is in both maps
        // is sent as an index CFD with the IB symbol.
        val indexSymbol = INDEX_CFD_TO_IB[cfdIdent.tickerSymbol]
        val ibSymbol = cfdIdent.tickerSymbol
        return when {
            indexSymbol != null -> Contract(
                symbol = indexSymbol,
                secType = "CFD",
                exchange = "SMART",
                currency = cfdIdent.currency
            )
            // Commodity symbols keep their own name as the IB symbol; only the secType differs
            // from the plain CFD branch.
            ibSymbol in COMMODITY_CFDS -> Contract(
                symbol = ibSymbol,
                secType = "CMDTY",
                exchange = "SMART",
                currency = cfdIdent.currency
            )
            else -> Contract(
                symbol = ibSymbol,
                secType = "CFD",
                exchange = "SMART",
                currency = cfdIdent.currency
            )
        }
    }

    /**
     * Cold-path: fetch the contract details from TWS, hand them to [onSaveOrUpdate] and
     * return them.
     *
     * Returns [Loaded.Absent] when TWS knows no matching contract.
     */
    private suspend fun load(cfdIdent: CfdIdent): Loaded<ContractDetailsResponse> {
        // The contract is built once and reused in the warning below, so the log shows the exact
        // IB symbol and secType that were sent.
        val twsContract = createTwsContract(cfdIdent)

        // The TWS request runs inside withConnection for the CONTRACTS purpose, so the connection
        // is obtained and released by the provider.
        val response = connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            con.fetchSingleContractDetailsOrNull(twsContract)
        }

        // A null reply means TWS matched no single contract, and it becomes Absent instead of an
        // error so the cache can record the miss; onSaveOrUpdate is not called in that case.
        if (response == null) {
            log.warn { "No contract details found for CFD $cfdIdent (IB: ${twsContract.symbol}/${twsContract.secType})" }
            return Loaded.Absent("Die TWS kennt den CFD $cfdIdent nicht")
        }

        // A mismatched secType is only logged; the response is still stored and returned as a
        // value, so callers never see an unexpected type as an absence.
        if (response.secType != "CFD" && response.secType != "CMDTY") {
            log.warn { "Unexpected secType '${response.secType}' for CFD $cfdIdent (conId=${response.conId})" }
        }

        // The callback runs before the value is returned, so a throwing callback makes this load
        // fail and nothing is handed back to the cache.
        onSaveOrUpdate(cfdIdent, response)

        return Loaded.Value(response)
    }

    /**
     * log and the symbol tables are shared by all instances; fromIbSymbol and isCommodityCfd can
     * be used without a cache.
     */
    companion object {
        private val log: KLogger = KotlinLogging.logger {}

        /**
         * Maps CFD-Symbol to IB-Underlying-Symbol for Index-CFDs.
         * IBKR uses `IB`-prefixed symbols for their synthetic Index-Products.
         *
         * Examples:
         *  - SPX -> IBUS500 (S&P 500 Index CFD)
         *  - DJX -> IBUS30 (Dow Jones 30 Index CFD)
         *  - NDX -> IBUST100 (Nasdaq 100 Index CFD)
         *  - DAX -> IBDE30 (DAX 30 Index CFD)
         */
        private val INDEX_CFD_TO_IB: Map<String, String> = mapOf(
            "SPX" to "IBUS500",
            "DJX" to "IBUS30",
            "NDX" to "IBUST100",
            "DAX" to "IBDE30",
            "FTSE" to "IBGB100",
            "N225" to "IBJP225",
            "HSI" to "IBHK50",
            "AEX" to "IBNL25"
        )

        /** Reverse mapping of [INDEX_CFD_TO_IB]; unknown symbols are returned unchanged. */
        fun fromIbSymbol(ibSymbol: String): String = INDEX_CFD_FROM_IB[ibSymbol] ?: ibSymbol

        /**
         * Built by inverting INDEX_CFD_TO_IB, so if two CFD symbols ever shared one IB symbol, the
         * later entry would win and the earlier one could not be recovered.
         */
        private val INDEX_CFD_FROM_IB: Map<String, String> =
            INDEX_CFD_TO_IB.entries.associate { (cfdSymbol, ibSymbol) -> ibSymbol to cfdSymbol }

        /**
         * List of known Commodity-CFDs (like Gold, Silver).
         * These need `secType=CMDTY` instead of `CFD`.
         */
        private val COMMODITY_CFDS = setOf(
            "XAUUSD", // Gold (XAUUSD)
            "XAGUSD"  // Silver (XAGUSD)
        )

        /** Checks whether a Symbol is a known Commodity-CFD. */
        fun isCommodityCfd(ibSymbol: String): Boolean = ibSymbol in COMMODITY_CFDS
    }
}
