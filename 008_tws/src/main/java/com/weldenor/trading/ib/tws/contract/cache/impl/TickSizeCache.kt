/*
 * Caches a price-increment table per contract, built from TWS data, kept for two hours and usable
 * as stale for up to four. The expiration is derived from the contract ident. On a miss, fetch
 * rebuilds the contract. Option combos get the fixed table if their first leg's underlying is not
 * a Future; otherwise the first leg stands in for the combo. Contract details are fetched for the
 * chosen contract, one market rule ID is picked from them, and the rule is loaded over a CONTRACTS
 * connection and turned into contiguous price ranges.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.Loaded
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.contract.cache.TwsCache
import com.weldenor.trading.ib.tws.contract.cache.ident.ContractIdent
import com.weldenor.trading.ib.tws.contract.cache.optionExpiry
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.hours

class TickSizeCache(
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    connectionProvider: ITwsConnectionProvider,
    fetchContractDetails: suspend (Contract) -> ContractDetailsResponse,
) : TwsCache<ContractIdent, PriceIncrement>(
    name = "twsTickSize",
    identSerializer = ContractIdent.serializer(),
    valueSerializer = PriceIncrement.serializer(),
    stores = stores,
    parentContext = parentContext,
    ttl = 2.hours,
    staleTtl = 4.hours,
    expiration = { ident -> ident.optionExpiry() },
    fetch = { contractIdent ->
        val price = connectionProvider.withConnection(TwsPurpose.CONTRACTS) { con ->
            val domain = contractIdent.createDomainObject()
            //Kombos aus Optionen: ohne Future-Underlying feste Ticks, sonst die Tickregel des ersten Beins
            val combo = domain as? Combo
            // Null when the domain object is not a combo or the combo has no legs; a legless combo
            // then falls through and is queried itself.
            val firstLeg = combo?.legs?.firstOrNull()?.contract
            if (combo != null && firstLeg is Option && firstLeg.underlying !is Future) {
                return@withConnection US_OPTION_COMBO_TICKS
            }
            // A combo whose first leg is not an option is queried as the combo itself.
            val workContract = if (combo != null && firstLeg is Option) firstLeg else domain
            val details = fetchContractDetails(workContract)
            val marketRuleId = selectMarketRuleId(details, workContract)
            val marketRule = con.marketRules(marketRuleId)
            convertToPriceIncrement(marketRule)
        }
        Loaded.Value(price)
    },
) {

    companion object {
        private val logger = KotlinLogging.logger {}

        //feste Tickregel (0.01 ab Null) für Kombos aus Optionen ohne Future-Underlying
        val US_OPTION_COMBO_TICKS = PriceIncrement(
            listOf(
                PriceIncrement.PriceRange(
                    lowEdge = XBigNum.ZERO,
                    highEdge = null,
                    increment = XBigNum("0.01"),
                )
            )
        )

        /**
         * Pairs marketRuleIds with validExchanges by position and returns the rule at the routing
         * exchange's index. For example, "26,240" with "SMART,CBOE" and exchange "CBOE" gives
         * index 1 and so 240. If the counts differ or the exchange is not listed, the first ID is
         * used. Null or empty IDs fail the require check, and a non-numeric ID throws through
         * error().
         */
        internal fun selectMarketRuleId(details: ContractDetailsResponse, contract: Contract): Int {
            val ruleIds = details.marketRuleIds?.split(",").orEmpty()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { it.toIntOrNull() ?: error("Ungültige marketRuleId '$it' für $contract") }

            require(ruleIds.isNotEmpty()) { "Keine marketRuleIds für $contract" }

            // Unlike the rule IDs, blank entries are kept here and count toward the size check. A
            // null value gives an empty list, which falls back to the first rule.
            val exchanges = details.validExchanges?.split(",").orEmpty()
                .map { it.trim() }

            if (exchanges.size != ruleIds.size) {
                logger.warn {
                    "validExchanges (${exchanges.size}) und marketRuleIds (${ruleIds.size}) sind nicht paarig für $contract - " +
                            "verwende die erste Regel ${ruleIds.first()}"
                }
                return ruleIds.first()
            }

            // A null exchange makes indexOf return -1, so it takes the fallback path.
            val idx = exchanges.indexOf(details.exchange?.trim())
            if (idx < 0) {
                logger.warn {
                    "Routing-Börse ${details.exchange} nicht in validExchanges (${details.validExchanges}) für $contract - " +
                            "verwende die erste Regel ${ruleIds.first()}"
                }
                return ruleIds.first()
            }
            return ruleIds[idx]
        }

        //die erste Stufe muss bei Null beginnen
        private fun convertToPriceIncrement(marketRule: MarketRuleResponse): PriceIncrement {
            val steps = marketRule.priceIncrements
            // An empty step list makes first() throw before this check runs.
            require(steps.first().lowEdge == XBigNum.ZERO)

            // Each step ends where the next begins. For example, steps (0, 0.01) and (3, 0.05)
            // give the range 0 to 3 at 0.01, and the last range from 3 upward at 0.05. With a
            // single step, only the open-ended last range remains.
            val ranges = steps.zipWithNext { current, next ->
                PriceIncrement.PriceRange(
                    lowEdge = current.lowEdge,
                    highEdge = next.lowEdge,
                    increment = current.increment,
                )
            }
            val lastRange = PriceIncrement.PriceRange(
                lowEdge = steps.last().lowEdge,
                highEdge = null,
                increment = steps.last().increment,
            )
            return PriceIncrement(ranges + lastRange)
        }
    }
}
