/*
 * Caches, for each key of underlying, expiration and right, the list of option contracts TWS
 * reports, using disk storage only under a persistent cache policy. The settings passed to
 * TwsCache ask for refreshes 6 to 10 hours apart, and refreshable is true only while the
 * expiration is today or later in the expiry time zone. The loader borrows a contracts connection,
 * resolves the underlying and builds an OPT or FOP query from it. It then queries the expiration
 * and possibly the day before, keeps exact expiration matches, removes duplicate contract IDs, and
 * reports each detail to onSaveOrUpdate.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.today
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.EXPIRY_TIME_ZONE
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.minus
import kotlinx.serialization.builtins.ListSerializer
import org.ehcache.CacheManager

/**
 * OptionChainCache - maps (underlying, expiration, right) to available Option strikes
 *
 * @param connectionProvider connection provider
 */
class OptionChainCache(
    cacheManager: CacheManager,
    scope: CoroutineScope,
    cachePolicy: CachePolicy,
    connectionProvider: ITwsConnectionProvider,
    fetchUnderlyingDetails: suspend (underlying: UnderlyingIdent) -> ContractDetailsResponse,
    onSaveOrUpdate: (ident: OptionIdent, detail: ContractDetailsResponse) -> Unit
) : TwsCache<OptionChainCacheKey, List<OptionIdent>>(
    cacheManager,
    scope,
    "OptionChainCache",
    heapEntries = 100_000,
    diskSizeMB = if (cachePolicy is CachePolicy.Persistent) 500 else null,
    keySerializer = JsonEhcacheSerializer(OptionChainCacheKey.serializer()),
    valueSerializer = JsonEhcacheSerializer(ListSerializer(OptionIdent.serializer())),
    keyJavaClass = OptionChainCacheKey::class.java,
    refreshAfterMin = (6).hours,
    refreshAfterMax = (10).hours,
    maxIdle = (7).days,
    refreshable = { it.expiration >= today(EXPIRY_TIME_ZONE) },
    loader = { searchKey ->
        connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            val underlyingIdent = searchKey.underlying
            // The underlying's details supply the symbol and currency for the option query and,
            // for a non-USD index, its exchange.
            val underlyingIbContract = fetchUnderlyingDetails(underlyingIdent)
            val expiration = searchKey.expiration
            val right = searchKey.right
            // Stocks pass no exchange, futures options use the future's own exchange, and USD
            // indexes use SMART.
            val exchangeFilter = when (underlyingIdent) {
                is StockIdent -> null
                is FutureIdent -> underlyingIdent.exchange
                is IndexIdent -> if (underlyingIdent.currency == "USD") {
                    "SMART"
                } else {
                    underlyingIbContract.exchange
                }
            }
            // the trading class is left unset; results are de-duplicated by contract ID below
            val ibContract = Contract(
                symbol = underlyingIbContract.symbol,
                secType = if (underlyingIdent is FutureIdent) "FOP" else "OPT",
                lastTradeDateOrContractMonth = expiration.toTwsString(),
                right = right,
                currency = underlyingIbContract.currency,
                exchange = exchangeFilter,
                tradingClass = null
            )
            // make two queries - one for the expiration and one for the day before (skipped on weekends);
            // the results are filtered on the real expiration date below
            val dayBefore = expiration.minus(DatePeriod(days = 1))
            // The day before a Monday expiration is a Sunday, so only one query runs; a Wednesday
            // expiration also queries Tuesday.
            val detailsTheDayBefore = if (
                dayBefore.dayOfWeek == DayOfWeek.SATURDAY
                || dayBefore.dayOfWeek == DayOfWeek.SUNDAY
            ) {
                listOf()
            } else {
                val ibContractTheDayBefore = ibContract.copy(
                    lastTradeDateOrContractMonth = dayBefore.toTwsString()
                )
                con.contractDetails(ibContractTheDayBefore)
            }

            // If both queries return the same contract, the merged list holds it twice; the
            // grouping below removes the duplicate.
            val details = con.contractDetails(ibContract) + detailsTheDayBefore
            val twsExpiration = expiration.toTwsString()
            // Only details whose realExpirationDate equals the requested date's TWS string are
            // kept, so day-before rows for other expirations drop out.
            details.filter {
                it.realExpirationDate == twsExpiration
            }.groupBy {
                it.conId
            }.map {
                // Keeps the first detail per contract ID, so rows from the expiration query win
                // over day-before rows.
                it.value.first()
            }.map { detail ->
                val optionIdent = OptionIdent(
                    underlying = underlyingIdent,
                    tradingClass = detail.tradingClass!!,
                    expiration = expiration,
                    strike = detail.strike!!,
                    right = detail.right!!
                )
                // A detail lacking tradingClass, strike or right throws at the non-null assertions
                // above, and the load fails. The callback runs for each kept option on every load,
                // refreshes included.
                onSaveOrUpdate(optionIdent, detail)
                // If nothing matches the expiration, an empty list is cached for the key.
                optionIdent
            }
        }
    }
)
