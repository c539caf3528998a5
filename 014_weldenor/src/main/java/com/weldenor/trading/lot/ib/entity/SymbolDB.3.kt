/*
 * Declares nullable extension properties on SymbolDB for TWS contract fields and Flex Activity
 * fields. Each property is delegated by value type to a shared delegate for String, XBigNum, Int,
 * Instant or LocalDate. Extension properties have no backing fields, so every read and write goes
 * through that delegate's getValue and setValue. Kotlin calls these with the SymbolDB receiver and
 * the property's metadata.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.SymbolDB
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * One delegate instance serves every property of its value type, so the same object handles many
 * property names.
 */
var SymbolDB.ibTwsSecType: String? by symbolDBStringProperty
var SymbolDB.ibTwsSizeIncrement: XBigNum? by symbolDBBigNumProperty
var SymbolDB.ibTwsSizeMinTick: XBigNum? by symbolDBBigNumProperty
var SymbolDB.ibTwsStockType: String? by symbolDBStringProperty
var SymbolDB.ibTwsStrike: XBigNum? by symbolDBBigNumProperty
var SymbolDB.ibTwsSubcategory: String? by symbolDBStringProperty
var SymbolDB.ibTwsSuggestedSizeIncrement: XBigNum? by symbolDBBigNumProperty
var SymbolDB.ibTwsSymbol: String? by symbolDBStringProperty
var SymbolDB.ibTwsTimeZoneId: String? by symbolDBStringProperty
var SymbolDB.ibTwsTradingClass: String? by symbolDBStringProperty
var SymbolDB.ibTwsTradingHours: String? by symbolDBStringProperty
var SymbolDB.ibTwsUnderConId: Int? by symbolDBIntProperty
var SymbolDB.ibTwsUnderSecType: String? by symbolDBStringProperty
var SymbolDB.ibTwsUnderSymbol: String? by symbolDBStringProperty
var SymbolDB.ibTwsValidExchanges: String? by symbolDBStringProperty

//region Flex Activity content

var SymbolDB.ibFlexActivityLastSynchronized: Instant? by symbolDBInstantProperty
var SymbolDB.ibFlexActivityAssetCategory: String? by symbolDBStringProperty
var SymbolDB.ibFlexActivityCurrency: String? by symbolDBStringProperty
var SymbolDB.ibFlexActivityCusip: String? by symbolDBStringProperty
var SymbolDB.ibFlexActivityDescription: String? by symbolDBStringProperty
var SymbolDB.ibFlexActivityFigi: String? by symbolDBStringProperty
var SymbolDB.ibFlexActivityIsin: String? by symbolDBStringProperty
var SymbolDB.ibFlexActivityIssuer: String? by symbolDBStringProperty
/**
 * Uses the LocalDate delegate, so this value holds a calendar date with no time of day.
 */
var SymbolDB.ibFlexActivityLastTradeDateOrContractMonth: LocalDate? by symbolDBLocalDateProperty
var SymbolDB.ibFlexActivityListingExchange: String? by symbolDBStringProperty
