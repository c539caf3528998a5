/*
 * Caches, per futures root symbol, the list of future contracts fetched from a TWS connection, and
 * reports every fetched contract through the onSaveOrUpdate callback. The loader queries contract
 * details by symbol with security type FUT and keeps only those whose trading class equals the
 * root symbol. loadByIbSymbol instead queries one IB symbol, groups the results by root symbol and
 * writes each group into the cache. Both paths drop QBALGO entries, sort by contract month and
 * convert each detail to a FutureIdent, calling the callback before returning it.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Month
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

class FutureSymbolCache(
        stores: CacheStoreFactory,
        parentContext: CoroutineContext,
        private val connectionProvider: ITwsConnectionProvider,
        private val onSaveOrUpdate: suspend (FutureIdent, ContractDetailsResponse) -> Unit
) : TwsCache<String, List<FutureIdent>>(
        name = "twsFutureSymbol",
        keySerializer = String.serializer(),
        valueSerializer = ListSerializer(FutureIdent.serializer()),
        stores = stores,
        parentContext = parentContext,
        ttl = 2.hours,
        expiredWindow = 4.hours,
        loader = { futureRootSymbol ->
            Loaded.Value(
                connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->

                    val futures = futureDetails(con, Contract(
                            symbol = futureRootSymbol,
                            secType = "FUT"
                    )).filter { it.tradingClass == futureRootSymbol }

                    // When the plain symbol query yields no matching trading class, it retries
                    // with the CME exchange and the root symbol as local symbol, again filtered by
                    // trading class.
                    if (futures.isNotEmpty()) {
                        futures
                    } else {
                        futureDetails(con, Contract(
                                symbol = futureRootSymbol,
                                secType = "FUT",
                                exchange = CURRENCY_FUTURES_EXCHANGE,
                                localSymbol = futureRootSymbol
                        )).filter { it.tradingClass == futureRootSymbol }
                    }
                }.map {
                    // The callback runs once per contract before the list is cached, so an
                    // exception from it or from the conversion fails the whole load.
                    val futureIdent = it.toFutureIdent()
                    onSaveOrUpdate(futureIdent, it)
                    futureIdent
                }
            )
        }
) {
    suspend fun loadByIbSymbol(ibSymbol: String): Map<String, List<FutureIdent>> {
        val details = connectionProvider.withConnection(TwsPurpose.CONTRACTS) {
            futureDetails(it, Contract(symbol = ibSymbol, secType = "FUT"))
        }
        val idents = details
                .map {
                    val futureIdent = it.toFutureIdent()
                    onSaveOrUpdate(futureIdent, it)
                    futureIdent
                }

        // One IB symbol can cover several root symbols, so each group becomes its own cache entry.
        val futureIdentsByRootSymbol = idents.groupBy { it.rootSymbol }

        // The returned map is the same one whose groups were just stored, so callers see exactly
        // what was cached.
        return futureIdentsByRootSymbol.also {
            futureIdentsByRootSymbol.forEach { put(it.key, it.value) }
        }
    }

    companion object {
        const val CURRENCY_FUTURES_EXCHANGE = "CME"

        /**
         * Contract months are "YYYYMM" strings, so sorting them as text orders contracts by date,
         * earliest first.
         */
        private suspend fun futureDetails(connection: TwsConnection, contract: Contract): List<ContractDetailsResponse> =
                connection.contractDetails(contract)
                        .filter { it.exchange != "QBALGO" && it.exchange != "QBALGOIUS" } // algo future orders
                        .sortedBy { it.contractMonth }

        /**
         * "202503" splits into year 2025 and month 3, March; a null field throws, and a length
         * other than six fails the require.
         */
        private fun ContractDetailsResponse.toFutureIdent(): FutureIdent =
                contractMonth!!
                        .also { require(it.length == 6) { "Invalid contractMonth '$contractMonth'" } }
                        .let {
                            FutureIdent(
                                    symbol = tradingClass!!,
                                    month = Month(it.substring(4, 6).toInt()),
                                    year = it.substring(0, 4).toInt(),
                                    exchange = exchange!!,
                                    currency = currency!!
                            )
                        }
    }
}
