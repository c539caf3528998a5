/*
 * Adds an ibTwsMarketRules property to ExchangeSymbolDB that stores a list of PriceIncrement
 * values as one string in the entity's generic container, under the IB context key. The delegate
 * creates the container on demand and converts the list to text and back.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.entity.ExchangeSymbolDB
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.generic.GenericPropertyMappedByStringProperty

private const val EXCHANGE_SYMBOL_TWS_MARKET_RULES = "EXCHANGE_SYMBOL_TWS_MARKET_RULES"

/**
 * Each increment is written as lowEdge:increment, and the entries are joined by ;;. Parsing splits
 * the text the same way and takes the first and last piece of each pair.
 */
private val ibTwsMarketRulesDelegate = GenericPropertyMappedByStringProperty(
    { e : ExchangeSymbolDB -> e.genericContainer },
    { e : ExchangeSymbolDB -> GenericContainerDB(e) },
    GENERIC_CONTEXT_IB,
    EXCHANGE_SYMBOL_TWS_MARKET_RULES,
    { i : List<PriceIncrement> -> i.joinToString(";;") { "${it.lowEdge}:${it.increment}" } },
    { s : String -> s.split(";;").map { e -> e.split(":") }.map { PriceIncrement(it.first().toXBigNum(), it.last().toXBigNum()) } }
)

var ExchangeSymbolDB.ibTwsMarketRules by ibTwsMarketRulesDelegate
