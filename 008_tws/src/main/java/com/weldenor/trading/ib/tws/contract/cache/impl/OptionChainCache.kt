/*
 * Caches the option contracts of one underlying for one expiration and right, as found through TWS
 * contract-details queries. On a miss, the loader resolves the underlying's details and builds an
 * OPT or FOP query contract. It asks TWS about that date and, on weekdays, the day before, then
 * keeps only contracts whose real expiration matches, one per conId. Each kept contract becomes an
 * OptionIdent and is passed to onSaveOrUpdate before the list is returned, and entry lifetime
 * follows the option's expiry.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.optionExpiryInstant
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.minus
import kotlinx.serialization.builtins.ListSerializer

/**
 * fetchUnderlyingDetails runs once per load, before a TWS connection is taken.
 */
class OptionChainCache(
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    connectionProvider: ITwsConnectionProvider,
    fetchUnderlyingDetails: suspend (UnderlyingIdent) -> ContractDetailsResponse,
    onSaveOrUpdate: suspend (OptionIdent, ContractDetailsResponse) -> Unit,
) : TwsCache<OptionChainCacheKey, List<OptionIdent>>(
    name = "twsOptionChain",
    keySerializer = OptionChainCacheKey.serializer(),
    valueSerializer = ListSerializer(OptionIdent.serializer()),
    stores = stores,
    parentContext = parentContext,
    ttlTillStart = 6.hours,
    ttlTillStale = 9.hours,
    getExpiryInstantFromKey = { optionExpiryInstant(it.expiration) },
    loaderThatSaves = { key ->
        val ident = key.underlying
        val ibContract = fetchUnderlyingDetails(ident)
        val expiration = key.expiration
        val right = key.right

        val contractDetails = connectionProvider.withConnection(TwsPurpose.CONTRACTS) { ib ->
            // Stocks get no exchange filter; USD indices use SMART, other indices the underlying's exchange.
            val exchange = when (ident) {
                is StockIdent -> null
                is IndexIdent -> if (ident.currency == "USD") "SMART" else ibContract.exchange
                is FutureIdent -> ident.exchange
            }

            // Futures underlyings query FOP contracts, all others OPT, always dated with the key's
            // expiration in TWS string form.
            val optionsContract = Contract(
                symbol = ibContract.symbol,
                type = if (ident is FutureIdent) { "FOP" } else { "OPT" },
                lastTradeDateOrContractMonth = expiration.toTwsString(),
                right = right,
                exchange = exchange,
                currency = ibContract.currency,
            )

            // Also fetch the contracts listed under the day before the expiration.
            val contractDetailsDay = expiration.minus(DatePeriod(days = 1))
            // For example, a Monday expiration gives Sunday, so no second query is made, while a
            // Tuesday expiration also queries Monday.
            val detailsForPreviousDay = if (contractDetailsDay.dayOfWeek == DayOfWeek.SATURDAY || contractDetailsDay.dayOfWeek == DayOfWeek.SUNDAY) {
                // no lookup for weekend days
                emptyList<ContractDetailsResponse>()
            } else {
                // Only the date differs from the main query.
                ib.contractDetails(optionsContract.copy(lastTradeDateOrContractMonth = contractDetailsDay.toTwsString()))
            }

            // The two result lists are concatenated, so a conId can appear twice; after the
            // realExpirationDate filter, grouping by conId keeps the first occurrence.
            ib.contractDetails(optionsContract) + detailsForPreviousDay
        }

        val twsExpiration = expiration.toTwsString()
        val chainOptions = contractDetails
            .filter { it.realExpirationDate == twsExpiration }
            .groupBy { it.conId }
            .map { it.value.first() }

        val idents = chainOptions.map {
            // A response lacking tradingClass, strike or right throws here, failing the whole
            // load.
            val optionIdent = OptionIdent(ident, it.tradingClass!!, expiration, it.strike!!, it.right!!)
            // Runs per contract as the list is built, so contracts handled before a later failure
            // stay saved.
            onSaveOrUpdate(optionIdent, it)
            optionIdent
        }

        Loaded.Value(idents)
    },
)
