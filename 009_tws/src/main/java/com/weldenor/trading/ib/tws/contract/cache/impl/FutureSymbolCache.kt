/*
 * Caches, per future root symbol, the list of future contracts fetched from TWS, held on heap and
 * on disk only under a persistent policy. On a miss the loader queries contract details and keeps
 * only entries whose trading class equals the key. If none match, it repeats the query on CME with
 * that trading class set explicitly. Each kept detail becomes a FutureIdent and is handed to
 * onSaveOrUpdate before the list is returned. loadByIbSymbol fills the cache in bulk from a single
 * symbol query.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Month
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.ehcache.CacheManager

/**
 * diskSizeMB is 500 only for CachePolicy.Persistent and null otherwise; the refresh and idle
 * durations are passed through to TwsCache unchanged.
 */
class FutureSymbolCache(
    cacheManager: CacheManager,
    scope: CoroutineScope,
    cachePolicy: CachePolicy,
    private val connectionProvider: ITwsConnectionProvider,
    internal val onSaveOrUpdate: (FutureIdent, ContractDetailsResponse) -> Unit
) : TwsCache<String, List<FutureIdent>>(
    cacheManager,
    scope,
    "FutureSymbolCache",
    heapEntries = 100_000,
    diskSizeMB = if (cachePolicy is CachePolicy.Persistent) 500L else null,
    keySerializer = JsonEhcacheSerializer(String.serializer()),
    valueSerializer = JsonEhcacheSerializer(ListSerializer(FutureIdent.serializer())),
    keyJavaClass = String::class.java,
    refreshAfterMin = 2.hours,
    refreshAfterMax = 4.hours,
    maxIdle = 7.days,
    loader = { futureRootSymbol ->
        connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            futureDetails(con, Contract(symbol = futureRootSymbol, secType = "FUT"))
                .filter { it.tradingClass == futureRootSymbol }
                .ifEmpty {
                    // No match by symbol alone: retry on CME with an explicit trading class
                    futureDetails(
                        con,
                        Contract(
                            symbol = futureRootSymbol,
                            secType = "FUT",
                            exchange = "CME",
                            tradingClass = futureRootSymbol
                        )
                    ).filter { it.tradingClass == futureRootSymbol }
                }.map { item ->
                    val ident = item.toFutureIdent()
                    // Invoked for every contract kept, in contract-month order, before the whole
                    // list is returned to the cache.
                    onSaveOrUpdate(ident, item)
                    ident
                }
        }
    }
) {
    companion object {
        const val CURRENCY_FUTURES_EXCHANGE = "CME"

        /**
         * Get list of all future contracts matching supplied [contract],
         * excluding the QBALGO exchanges. List is ordered by contract month.
         */
        internal suspend fun futureDetails(
            connection: TwsConnection,
            contract: Contract
        ): List<ContractDetailsResponse> {
            // YYYYMM strings sort chronologically as plain text, and a null contractMonth sorts
            // first because sortedBy puts nulls before any value.
            return connection
                .contractDetails(contract)
                .filter { it.exchange != "QBALGO" && it.exchange != "QBALGOIUS" }
                .sortedBy { it.contractMonth }
        }

        // contractMonth is expected as YYYYMM
        internal fun ContractDetailsResponse.toFutureIdent(): FutureIdent {
            // Only the length is checked, so a null month throws NullPointerException and
            // non-digits throw NumberFormatException from toInt; for "202503", year is 2025 and
            // month is Month(3).
            if (contractMonth!!.length != 6) {
                throw IllegalArgumentException("Invalid contractMonth '${contractMonth}'")
            }

            return FutureIdent(
                rootSymbol = tradingClass!!,
                month = Month(contractMonth!!.substring(4, 6).toInt()),
                year = contractMonth!!.substring(0, 4).toInt(),
                exchange = exchange!!,
                currency = currency!!
            )
        }
    }

    // Unlike the loader, there is no trading-class filter and no CME retry: the results are
    // grouped by trading class, so one query can yield several keys.
    suspend fun loadByIbSymbol(ibSymbol: String): Map<String, List<FutureIdent>> {
        val idents = connectionProvider.withConnection(TwsPurpose.CONTRACTS) {
            futureDetails(it, Contract(symbol = ibSymbol, secType = "FUT"))
                .map { item ->
                    val ident = item.toFutureIdent()
                    onSaveOrUpdate(ident, item)
                    ident
                }
        }
        return idents
            .groupBy { it.rootSymbol }
            .also {
                // Each group is put under its trading class, overwriting any cached list, and
                // keeps the contract-month order from futureDetails.
                for ((k, v) in it) {
                    put(k, v)
                }
            }
    }
}
