/*
 * Attaches read-only GenericContainerDB extension properties to SymbolDB, each backed by its own
 * RedefinableDelegate built from the same pair of lambdas. Reading any of them calls that
 * delegate's getValue with the SymbolDB receiver and the property's KProperty. Since the lambdas
 * are identical everywhere, only the property passed in and the separate delegate instance differ
 * from one property to the next. The declarations form three prefixed groups, ibTws,
 * ibFlexActivity and ibFlexTradeConfirm, and the two ibFlex groups use the same nineteen suffixes
 * in the same order.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.SymbolDB

// Delegated properties of SymbolDB: each delegate gets two lambdas, the first
// reads the symbol's generic container, the second wraps the symbol in a new one.
val SymbolDB.ibTwsStrike: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * ibTwsSubcategory spells the word with a lower-case c, while both ibFlex groups use SubCategory,
 * so callers must match each group's exact spelling.
 */
val SymbolDB.ibTwsSubcategory: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * Because each property is a val, the delegate only has to supply getValue; there is no setter, so
 * assigning to any of these properties does not compile.
 */
val SymbolDB.ibTwsSuggestedSizeIncrement: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * These are top-level extension properties, so Kotlin keeps one delegate object per property and
 * not one per SymbolDB; per-symbol data reaches the delegate only as the receiver passed to
 * getValue and handed on to the lambdas.
 */
val SymbolDB.ibTwsSymbol: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibTwsTimeZoneId: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibTwsTradingClass: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * Whatever the suffix names, such as hours, ids or exchanges, every property here is declared as
 * GenericContainerDB, so any typed value has to be taken from that container rather than from the
 * property itself.
 */
val SymbolDB.ibTwsTradingHours: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibTwsUnderConId: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibTwsUnderSecType: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibTwsUnderSymbol: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibTwsValidExchanges: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * The ibFlexActivity group starts here and runs from LastSynchronized to Symbol, nineteen
 * properties whose suffixes and order match the ibFlexTradeConfirm group exactly.
 */
val SymbolDB.ibFlexActivityLastSynchronized: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityAssetCategory: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityCurrency: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityCusip: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityDescription: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityFigi: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityIsin: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityIssuer: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityLastTradeDateOrContractMonth: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityListingExchange: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityLocalSymbol: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityMultiplier: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityPutCall: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivitySecurityId: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivitySecurityIdType: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivitySettlementPolicyMethod: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivityStrike: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivitySubCategory: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexActivitySymbol: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * All delegate objects in this file are constructed when the file's top-level properties are
 * initialized, so each added declaration adds one more RedefinableDelegate created at that point.
 * The ibFlexTradeConfirm group begins here.
 */
val SymbolDB.ibFlexTradeConfirmLastSynchronized: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmAssetCategory: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmCurrency: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmCusip: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmDescription: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmFigi: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmIsin: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmIssuer: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmLastTradeDateOrContractMonth: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmListingExchange: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmLocalSymbol: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmMultiplier: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmPutCall: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmSecurityId: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmSecurityIdType: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmSettlementPolicyMethod: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmStrike: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
val SymbolDB.ibFlexTradeConfirmSubCategory: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
/**
 * Every read, this last one included, goes through RedefinableDelegate.getValue, and that method
 * alone decides whether the value comes from the first lambda or from a newly wrapped
 * GenericContainerDB, and whether anything is reused between reads.
 */
val SymbolDB.ibFlexTradeConfirmSymbol: GenericContainerDB by RedefinableDelegate(
    { it.genericContainer },
    { GenericContainerDB(it) }
)
