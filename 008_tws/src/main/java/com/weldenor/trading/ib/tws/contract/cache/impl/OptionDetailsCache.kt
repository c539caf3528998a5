/*
 * Caches TWS option contract details keyed by OptionIdent, handing storage, refresh timing and
 * expiry to a TwsCache whose loader is the private load function. On a miss, load fetches the
 * underlying's details and option parameters through the injected functions and picks an exchange
 * for the option's trading class. It then probes TWS over a contracts connection with up to five
 * expiration dates until one matches exactly. A found contract goes to onSaveOrUpdate and is then
 * returned; a failed lookup yields Loaded.Absent with a reason.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.SecurityDefinitionOptionalParameterResponse
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.OptionIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import com.weldenor.trading.ib.tws.contract.cache.optionExpiry
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import com.weldenor.trading.ib.tws.contract.ib.resolveExchange

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.minus

/**
 * TWS option contract details cache.
 */
class OptionDetailsCache(
    private val connectionProvider: ITwsConnectionProvider,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    refreshAfterMin: Duration = 1.days,
    refreshAfterMax: Duration = 2.days,
    private val fetchUnderlyingDetails: suspend (UnderlyingIdent) -> ContractDetailsResponse?,
    private val fetchOptionParams: suspend (UnderlyingIdent) -> List<SecurityDefinitionOptionalParameterResponse>?,
    private val onSaveOrUpdate: suspend (OptionIdent, ContractDetailsResponse) -> Unit,
) {
    companion object {
        private val log: KLogger = KotlinLogging.logger { }
    }

    /**
     * Entries expire at optionExpiry of their key and are refreshed between refreshAfterMin and
     * refreshAfterMax; load is passed by reference, so it runs only when the cache asks for a
     * value.
     */
    private val cache = TwsCache(
        cacheName = "twsOptionDetails",
        keySerializer = OptionIdent.serializer(),
        valueSerializer = ContractDetailsResponse.serializer(),
        stores = stores,
        parentContext = parentContext,
        refreshAfterMin = refreshAfterMin,
        refreshAfterMax = refreshAfterMax,
        expiringAt = { optionExpiry(it) },
        load = ::load
    )

    suspend fun getOrLoad(key: OptionIdent): ContractDetailsResponse? = cache.getOrLoad(key)
    suspend fun get(key: OptionIdent): ContractDetailsResponse? = cache.get(key)
    suspend fun put(key: OptionIdent, value: ContractDetailsResponse) = cache.put(key, value)
    suspend fun start() = cache.start()
    suspend fun close() = cache.close()
    suspend fun clear() = cache.clear()

    /**
     * Each failed lookup returns Loaded.Absent at once, so later steps never run with missing
     * underlying details or option parameters.
     */
    private suspend fun load(optionIdent: OptionIdent): Loaded<ContractDetailsResponse> {
        val underlyingIdent = optionIdent.underlying
        val underlyingResponse = fetchUnderlyingDetails(underlyingIdent)
        val underlyingDetails = if (underlyingResponse == null) {
            log.warn { "Could not resolve underlying details for $optionIdent" }
            return Loaded.Absent("Underlying von $optionIdent nicht auflösbar")
        } else underlyingResponse

        val optionParamsResponse = fetchOptionParams(underlyingIdent)
        val optionParams = if (optionParamsResponse == null) {
            log.warn { "Could not resolve option params for $optionIdent" }
            return Loaded.Absent("Das Underlying von $optionIdent hat keine Optionen")
        } else optionParamsResponse

        // Only parameter entries with the option's own trading class supply exchanges, and
        // duplicates are dropped before resolveExchange picks one.
        val exchanges = optionParams
            .filter { it.tradingClass == optionIdent.tradingClass }
            .map { it.exchange }
            .distinct()
        val exchange = resolveExchange(exchanges)
        // A missing exchange is only logged; loading continues, and for non-future underlyings the
        // probe is then built with a null exchange.
        if(exchange == null) {
            log.warn { "Could not resolve exchange for $optionIdent" }
        }

        // A FutureIdent underlying gives secType FOP and its own exchange; any other underlying
        // gives OPT and the resolved exchange.
        val twsOptionContractPrototype = Contract(
            symbol = underlyingDetails.symbol,
            secType = if (underlyingIdent is FutureIdent) "FOP" else "OPT",
            tradingClass = optionIdent.tradingClass,
            strike = optionIdent.strike,
            right = optionIdent.right,
            exchange = if (underlyingIdent is FutureIdent) underlyingIdent.exchange else exchange,
            currency = underlyingDetails.currency,
        )
        // Probe the expiration date and the four days before it; only a contract whose
        // real expiration equals the requested one is accepted.
        val lastTradingDateTestRange = (0..4).map { optionIdent.expiration.minus(DatePeriod(days = it)) }
        // All probes share one connection and run newest date first; for an expiration on a Monday
        // the probed dates are Monday, Sunday, Saturday, Friday and Thursday.
        val contractDetails =
            connectionProvider.withConnection(TwsPurpose.CONTRACTS) { connection ->
                for (expiration in lastTradingDateTestRange) {
                    val twsContractProbe = twsOptionContractPrototype.copy(
                        lastTradeDateOrContractMonth = toTwsString(expiration),
                    )
                    val contractDetails = connection
                        .fetchSingleContractDetailsOrNull(twsContractProbe)
                    if (contractDetails != null) {
                        // realExpirationDate is asserted non-null, so a response without it throws
                        // out of load instead of being skipped.
                        if(fromTwsToLocalDate(contractDetails.realExpirationDate!!) == optionIdent.expiration) {
                            return@withConnection contractDetails
                        } else {
                            // A contract found under another expiration date is ignored, and the
                            // next earlier date is tried.
                            continue
                        }
                    }
                }
                // Reached when none of the five probes returns a contract with the requested
                // expiration.
                return@withConnection null
            }

        if (contractDetails == null) {
            return Loaded.Absent("Die TWS kennt $optionIdent nicht")
        }

        // A secType that does not fit the underlying's kind is only logged; the details are still
        // saved and returned.
        when(contractDetails.secType) {
            "OPT" -> if (underlyingIdent is FutureIdent) {
                log.warn { "OPT with Future underlying for $optionIdent (secType=${contractDetails.secType})" }
            }
            "FOP" -> if (underlyingIdent !is FutureIdent) {
                log.warn { "FOP with non-Future underlying for $optionIdent (secType=${contractDetails.secType})" }
            }
            else -> log.error { "Unknown security type '${contractDetails.secType}' for $optionIdent" }
        }

        // The callback runs before the value is returned to the cache, so a callback that throws
        // makes load throw as well.
        onSaveOrUpdate(optionIdent, contractDetails)
        return Loaded.Value(contractDetails)
    }
}
