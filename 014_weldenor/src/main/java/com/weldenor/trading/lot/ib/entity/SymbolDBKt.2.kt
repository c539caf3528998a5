/*
 * Adds nullable, mutable extension properties to SymbolDB in two groups, ibFlexActivity fields and
 * ibFlexTradeConfirm fields, without changing the SymbolDB class. Kotlin extension properties have
 * no backing field, so every read and write goes through the matching delegate's getValue or
 * setValue, with the SymbolDB instance as receiver.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.SymbolDB
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

// Each property is backed by a generic property delegate declared elsewhere in this file.

var SymbolDB.ibFlexActivityListingExchange: String? by ibFlexActivityListingExchangeDelegate
var SymbolDB.ibFlexActivityLocalSymbol: String? by ibFlexActivityLocalSymbolDelegate
/**
 * Numeric fields such as multiplier and strike are typed XBigNum instead of String, unlike the
 * text fields around them.
 */
var SymbolDB.ibFlexActivityMultiplier: XBigNum? by ibFlexActivityMultiplierDelegate
var SymbolDB.ibFlexActivityPutCall: String? by ibFlexActivityPutCallDelegate
var SymbolDB.ibFlexActivitySecurityId: String? by ibFlexActivitySecurityIdDelegate
var SymbolDB.ibFlexActivitySecurityIdType: String? by ibFlexActivitySecurityIdTypeDelegate
var SymbolDB.ibFlexActivitySettlementPolicyMethod: String? by ibFlexActivitySettlementPolicyMethodDelegate
var SymbolDB.ibFlexActivityStrike: XBigNum? by ibFlexActivityStrikeDelegate
var SymbolDB.ibFlexActivitySubCategory: String? by ibFlexActivitySubCategoryDelegate
var SymbolDB.ibFlexActivitySymbol: String? by ibFlexActivitySymbolDelegate

/**
 * This is the only Instant-typed property here; the other trade-confirm properties hold text, a
 * date or an XBigNum.
 */
var SymbolDB.ibFlexTradeConfirmLastSynchronized: Instant? by ibFlexTradeConfirmLastSynchronizedDelegate
var SymbolDB.ibFlexTradeConfirmAssetCategory: String? by ibFlexTradeConfirmAssetCategoryDelegate
var SymbolDB.ibFlexTradeConfirmCurrency: String? by ibFlexTradeConfirmCurrencyDelegate
var SymbolDB.ibFlexTradeConfirmCusip: String? by ibFlexTradeConfirmCusipDelegate
var SymbolDB.ibFlexTradeConfirmDescription: String? by ibFlexTradeConfirmDescriptionDelegate
var SymbolDB.ibFlexTradeConfirmFigi: String? by ibFlexTradeConfirmFigiDelegate
var SymbolDB.ibFlexTradeConfirmIsin: String? by ibFlexTradeConfirmIsinDelegate
var SymbolDB.ibFlexTradeConfirmIssuer: String? by ibFlexTradeConfirmIssuerDelegate
/**
 * Typed as kotlinx.datetime LocalDate, so a value is a calendar day with no time of day or time
 * zone.
 */
var SymbolDB.ibFlexTradeConfirmLastTradeDateOrContractMonth: LocalDate? by ibFlexTradeConfirmLastTradeDateOrContractMonthDelegate
var SymbolDB.ibFlexTradeConfirmListingExchange: String? by ibFlexTradeConfirmListingExchangeDelegate
var SymbolDB.ibFlexTradeConfirmLocalSymbol: String? by ibFlexTradeConfirmLocalSymbolDelegate
var SymbolDB.ibFlexTradeConfirmMultiplier: XBigNum? by ibFlexTradeConfirmMultiplierDelegate
