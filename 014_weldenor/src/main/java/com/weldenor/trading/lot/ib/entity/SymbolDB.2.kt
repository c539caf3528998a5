/*
 * Adds typed, nullable fields for IB TWS contract details to SymbolDB without changing the
 * SymbolDB class itself. Each property is a top-level extension, so Kotlin creates its delegate
 * once per declaration and shares it across every SymbolDB, passing the receiver and the property
 * on each read or write. The delegate class chosen sets the Kotlin type the property exposes.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.business.entity.SymbolDB
import com.weldenor.trading.lot.business.entity.generic.GenericBigNumProperty
import com.weldenor.trading.lot.business.entity.generic.GenericInstantProperty
import com.weldenor.trading.lot.business.entity.generic.GenericIntProperty
import com.weldenor.trading.lot.business.entity.generic.GenericLocalDateProperty
import com.weldenor.trading.lot.business.entity.generic.GenericPropertyMappedByStringProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

// IB TWS extension properties of SymbolDB. Each property delegates its storage to a
// generic property holder.

var SymbolDB.ibConId: Int? by GenericIntProperty()
/**
 * The sync timestamp uses kotlin.time.Instant, while the calendar fields below use
 * kotlinx.datetime.LocalDate.
 */
var SymbolDB.ibTwsLastSynchronized: Instant? by GenericInstantProperty()
var SymbolDB.ibTwsAggGroup: Int? by GenericIntProperty()
/**
 * Contract month, last trading date and real expiration date are LocalDate values, so they carry
 * no time of day or zone.
 */
var SymbolDB.ibTwsContractMonth: LocalDate? by GenericLocalDateProperty()
var SymbolDB.ibTwsCategory: String? by GenericStringProperty()
var SymbolDB.ibTwsCurrency: String? by GenericStringProperty()
var SymbolDB.ibTwsDescription: String? by GenericStringProperty()
/**
 * Size and price scaling values are XBigNum, while aggregation group, market-data size multiplier
 * and price magnifier are plain Int.
 */
var SymbolDB.ibTwsEvMultiplier: XBigNum? by GenericBigNumProperty()
var SymbolDB.ibTwsEvRule: String? by GenericStringProperty()
var SymbolDB.ibTwsIndustry: String? by GenericStringProperty()
var SymbolDB.ibTwsLastTradingDate: LocalDate? by GenericLocalDateProperty()
var SymbolDB.ibTwsLiquidHours: String? by GenericStringProperty()
var SymbolDB.ibTwsLocalSymbol: String? by GenericStringProperty()
var SymbolDB.ibTwsLongName: String? by GenericStringProperty()
var SymbolDB.ibTwsMarketName: String? by GenericStringProperty()
/**
 * Market rule ids are held as one String rather than a list.
 */
var SymbolDB.ibTwsMarketRuleIds: String? by GenericStringProperty()
var SymbolDB.ibTwsMdSizeMultiplier: Int? by GenericIntProperty()
var SymbolDB.ibTwsMinSize: XBigNum? by GenericBigNumProperty()
var SymbolDB.ibTwsMinTick: XBigNum? by GenericBigNumProperty()
var SymbolDB.ibTwsMultiplier: XBigNum? by GenericBigNumProperty()
/**
 * Order types are likewise kept as a single String.
 */
var SymbolDB.ibTwsOrderTypes: String? by GenericStringProperty()
var SymbolDB.ibTwsPriceMagnifier: Int? by GenericIntProperty()
var SymbolDB.ibTwsPrimaryExchange: String? by GenericStringProperty()
var SymbolDB.ibTwsRealExpirationDate: LocalDate? by GenericLocalDateProperty()
// Stored as a string and mapped to and from Right.
var SymbolDB.ibTwsRight: Right? by GenericPropertyMappedByStringProperty<Right>({ Right.valueOf(it) }, { it.name })
