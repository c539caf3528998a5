/*
 * Caches a price-increment table per contract identity and loads it over a TWS contracts
 * connection when the cache asks for it. The loader turns the key back into a domain contract.
 * Option combos whose first leg is not on a future get a fixed 0.01 table. Any other contract, or
 * the first option leg of a future-option combo, gets its contract details fetched; a market rule
 * id is chosen for its routing exchange, and that rule's edges are turned into contiguous price
 * ranges.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.serializer.JsonEhcacheSerializer
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours

import kotlinx.coroutines.CoroutineScope

import org.ehcache.CacheManager

class TickSizeCache(
    cacheManager: CacheManager,
    cachePolicy: CachePolicy,
    scope: CoroutineScope,
    connectionProvider: ITwsConnectionProvider,
    fetchContractDetails: suspend (Contract) -> ContractDetailsResponse,
) : TwsCache<ContractIdent, PriceIncrement>(
    cacheManager,
    scope,
    "TickSizeCache",
    heapEntries = 100000,
    diskSizeMB = if (cachePolicy is CachePolicy.Persistent) 500 else null,
    keySerializer = JsonEhcacheSerializer(ContractIdent.serializer()),
    valueSerializer = JsonEhcacheSerializer(PriceIncrement.serializer()),
    keyJavaClass = ContractIdent::class.java,
    refreshAfterMin = 2.hours,
    refreshAfterMax = 4.hours,
    maxIdle = 7.days,
    loader = { ident ->
        connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            val domain = ident.createDomainObject()
            // combo and firstLeg are null for a plain contract; firstLeg is also null for a combo
            // without legs.
            val combo = domain as? Combo
            val firstLeg = combo?.legs?.firstOrNull()?.contract
            // A combo whose first leg is not an Option falls through and is looked up as the combo
            // itself.
            if (combo != null && firstLeg is Option && firstLeg.underlying !is Future) {//TODO Wieso nicht (auch) für Combos auf Futures?
                // Options-Combos ohne Future-Underlying: feste Tick-Tabelle statt marketRule-Abfrage.
                return@withConnection US_OPTION_COMBO_TICKS
            }

            // Einfacher Contract oder erstes Leg einer Combo aus Future-Optionen
            val contract = if (combo != null && firstLeg is Option) firstLeg else domain

            // The details supply the marketRuleIds, validExchanges and exchange strings that
            // selectMarketRuleId reads.
            val details = fetchContractDetails(contract)

            val marketRuleId = selectMarketRuleId(details, contract)

            val rule = con.marketRules(marketRuleId)

            convertToPriceIncrement(rule)
        }
    }
) {

    companion object {
        private val logger = KotlinLogging.logger {}

        // Feste Tick-Tabelle für Options-Combos: 0.01 ab 0 ohne Obergrenze
        val US_OPTION_COMBO_TICKS = PriceIncrement(
            listOf(
                PriceIncrement.PriceRange(XBigNum.ZERO, null, XBigNum("0.01"))
            )
        )
        /**
         * The two comma lists are paired by position, e.g. marketRuleIds "26,32", validExchanges
         * "SMART,CBOE" and exchange "CBOE" give index 1 and so rule 32. A non-numeric id fails
         * with error(), and a missing or blank id list fails the require.
         */
        internal fun selectMarketRuleId(details: ContractDetailsResponse, contract: Contract): Int {
            val ruleIds = (details.marketRuleIds?.split(",") ?: emptyList())
                .map { it.trim() }.filter { it.isNotEmpty() }
                .map { it.toIntOrNull() ?: error("Ungültige marketRuleId '$it' für $contract") }
            require(ruleIds.isNotEmpty()) {"Keine marketRuleIds für $contract" }

            // Unlike the ids, empty exchange entries are kept, so a null list gives size 0, which
            // never matches the ids and falls back to the first rule.
            val exchanges = (details.validExchanges?.split(",") ?: emptyList()).map { it.trim() }
            // Zwei voneinander unabhängige Listen, paarweise über die POSITION verknüpft.
            if (exchanges.size != ruleIds.size) {
                logger.warn { "validExchanges (${exchanges.size}) und marketRuleIds (${ruleIds.size}) sind nicht paarig für $contract - verwende die erste Regel ${ruleIds.first()}" }
                return ruleIds.first()
            }
            // indexOf takes the first matching position, and a null exchange never matches.
            val index = exchanges.indexOf(details.exchange?.trim())
            if (index < 0) {
                // Routing-Börse nicht unter den validExchanges: erste Regel verwenden.
                logger.warn { "Routing-Börse ${details.exchange} nicht in validExchanges (${details.validExchanges}) für $contract - verwende die erste Regel ${ruleIds.first()}" }
                return ruleIds.first()
            }
            return ruleIds[index]
        }

        /**
         * Each edge runs to the next edge, and the last is open-ended, e.g. edges 0 at 0.01 and 3
         * at 0.05 give 0 to 3 at 0.01 and 3 upward at 0.05. An empty increment list makes first()
         * throw, and a first edge other than zero fails the require.
         */
        private fun convertToPriceIncrement(marketRule: MarketRuleResponse): PriceIncrement {
            val increments = marketRule.priceIncrements
            require(increments.first().lowEdge == XBigNum.ZERO)
            val ranges = increments.zipWithNext { inc, next ->
                PriceIncrement.PriceRange(inc.lowEdge, next.lowEdge, inc.increment)
            } + PriceIncrement.PriceRange(
                increments.last().lowEdge, null, increments.last().increment)

            return PriceIncrement(ranges)
        }
    }
}
