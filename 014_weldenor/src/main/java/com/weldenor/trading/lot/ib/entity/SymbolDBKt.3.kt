/*
 * Adds nullable extension properties to SymbolDB whose values live in the symbol's generic
 * container instead of fields of their own, plus query helpers that select symbols by a stored
 * contract id. Each property gives its delegate two lambdas: one that reads the symbol's
 * genericContainer and one that constructs a GenericContainerDB for the symbol. The delegate class
 * fixes how the value is typed: String, Int, Double, XBigNum or the Right enum. The query helpers
 * filter on the container's values by context, key and integer value.
 */
@file:JvmName("SymbolDBKt")

package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.SymbolDB
import com.weldenor.trading.lot.business.entity.generic.GenericBigNumProperty
import com.weldenor.trading.lot.business.entity.generic.GenericDoubleProperty
import com.weldenor.trading.lot.business.entity.generic.GenericEnumProperty
import com.weldenor.trading.lot.business.entity.generic.GenericIntProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import com.weldenor.trading.lot.business.entity.query.QSymbolDB

/**
 * The ibFlexTradeConfirm group is made of plain nullable strings, except for Strike, so any
 * numeric or enum meaning in these values has to be parsed by whoever reads them.
 */
var SymbolDB.ibFlexTradeConfirmPutCall: String? by GenericStringProperty({ it.genericContainer },
{ GenericContainerDB(it) })

var SymbolDB.ibFlexTradeConfirmSecurityId: String? by GenericStringProperty({ it.genericContainer },
{ GenericContainerDB(it) })

var SymbolDB.ibFlexTradeConfirmSecurityIdType: String? by GenericStringProperty({ it.genericContainer },
{ GenericContainerDB(it) })

var SymbolDB.ibFlexTradeConfirmSettlementPolicyMethod: String? by GenericStringProperty({ it.genericContainer },
{ GenericContainerDB(it) })

/**
 * Strike uses XBigNum instead of Double, so it goes through the big-number delegate rather than
 * the string or double one.
 */
var SymbolDB.ibFlexTradeConfirmStrike: XBigNum? by GenericBigNumProperty({ it.genericContainer },
{ GenericContainerDB(it) })

var SymbolDB.ibFlexTradeConfirmSubCategory: String? by GenericStringProperty({ it.genericContainer },
{ GenericContainerDB(it) })

var SymbolDB.ibFlexTradeConfirmSymbol: String? by GenericStringProperty({ it.genericContainer },
{ GenericContainerDB(it) })

// Matches symbols whose IB context entry "SYMBOL_CON_ID" holds the given contract id.
fun QSymbolDB.eqIbConId(value: Int): QSymbolDB {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq("SYMBOL_CON_ID")
    // The results of the two eq calls above are not kept. All three conditions are built on the
    // same genericContainer.values path, and only the result of this last call is returned as the
    // query.
    return genericContainer.values.intValue.eq(value)
}

/**
 * Applies the same three conditions through an association, so a query rooted at another entity
 * can filter on the linked symbol's contract id. It returns T, the owning query's type, so
 * chaining continues on that query.
 */
fun <T> QSymbolDB.AssocOne<T>.eqIbConId(value: Int): T {
    genericContainer.values.context.eq("IB")
    genericContainer.values.key.eq("SYMBOL_CON_ID")
    return genericContainer.values.intValue.eq(value)
}

/**
 * In the ibTws group below, each declaration picks its delegate by value type: Int for values such
 * as aggGroup and the magnifiers, Double for multipliers and ticks, and XBigNum for sizes and
 * strike.
 */
var SymbolDB.ibConId: Int? by GenericIntProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsLastSynchronized: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsAggGroup: Int? by GenericIntProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsContractMonth: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsCategory: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsCurrency: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsDescription: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsEvMultiplier: Double? by GenericDoubleProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsEvRule: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsIndustry: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsLastTradingDate: String? by
GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsLiquidHours: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsLocalSymbol: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsLongName: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsMarketName: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsMarketRuleIds: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsMdSizeMultiplier: Int? by GenericIntProperty({ it.genericContainer }, { GenericContainerDB(it) })
/**
 * MinSize and SizeIncrement use XBigNum, while MinTick and SizeMinTick use Double. Changing a
 * property's Kotlin type means switching its delegate class as well.
 */
var SymbolDB.ibTwsMinSize: XBigNum? by GenericBigNumProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsMinTick: Double? by GenericDoubleProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsMultiplier: Double? by GenericDoubleProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsOrderTypes: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsPriceMagnifier: Int? by GenericIntProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsPrimaryExchange: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsRealExpirationDate: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
/**
 * Stored by the constant's name and read back with Right.valueOf, which throws
 * IllegalArgumentException for text that matches no constant. Renaming a Right constant therefore
 * breaks reading values that were already saved.
 */
var SymbolDB.ibTwsRight: Right? by GenericEnumProperty(
{ it.genericContainer }, { GenericContainerDB(it) }, { it.name }, { Right.valueOf(it) })
var SymbolDB.ibTwsSecType: String? by GenericStringProperty(
{ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsSizeIncrement: XBigNum? by
GenericBigNumProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsSizeMinTick: Double? by GenericDoubleProperty(
{ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsStockType: String? by GenericStringProperty({ it.genericContainer }, { GenericContainerDB(it) })
var SymbolDB.ibTwsStrike: XBigNum? by GenericBigNumProperty({ it.genericContainer }, { GenericContainerDB(it) })
