/*
 * Declares file-private names and holders for the symbol fields read from three sources: one set
 * for the TWS contract data and two parallel sets for the Flex activity and trade-confirmation
 * reports, plus the contract id. Each field pairs a string constant with a lateinit holder typed
 * to SymbolDB. The value type of the holder sets how that field is kept: Int, Instant, LocalDate,
 * big number, plain string, or a string mapped to Right. All declarations are top-level and
 * private, so the holders are single values visible only within this file, not copies kept per
 * object.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.business.entity.SymbolDB
import com.weldenor.trading.lot.business.entity.generic.GenericBigNumProperty
import com.weldenor.trading.lot.business.entity.generic.GenericInstantProperty
import com.weldenor.trading.lot.business.entity.generic.GenericIntProperty
import com.weldenor.trading.lot.business.entity.generic.GenericLocalDateProperty
import com.weldenor.trading.lot.business.entity.generic.GenericPropertyMappedByStringProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty

// Property name constants for the IB TWS and Flex symbol fields, and the
// property holders that are bound to them.

private const val SYMBOL_CON_ID = "SYMBOL_CON_ID"

/**
 * Each constant below is spelled exactly like its own name, so a rename has to change both the
 * identifier and the string to keep them matching. Each of the three groups opens with a
 * last-synchronized key, and its holder is the only Instant in that group.
 */
private const val SYMBOL_TWS_LAST_SYNCHRONIZED = "SYMBOL_TWS_LAST_SYNCHRONIZED"
private const val SYMBOL_TWS_AGG_GROUP = "SYMBOL_TWS_AGG_GROUP"
private const val SYMBOL_TWS_CONTRACT_MONTH = "SYMBOL_TWS_CONTRACT_MONTH"
private const val SYMBOL_TWS_CATEGORY = "SYMBOL_TWS_CATEGORY"
private const val SYMBOL_TWS_CURRENCY = "SYMBOL_TWS_CURRENCY"
private const val SYMBOL_TWS_DESCRIPTION = "SYMBOL_TWS_DESCRIPTION"
private const val SYMBOL_TWS_EV_MULTIPLIER = "SYMBOL_TWS_EV_MULTIPLIER"
private const val SYMBOL_TWS_EV_RULE = "SYMBOL_TWS_EV_RULE"
private const val SYMBOL_TWS_INDUSTRY = "SYMBOL_TWS_INDUSTRY"
private const val SYMBOL_TWS_LAST_TRADING_DATE = "SYMBOL_TWS_LAST_TRADING_DATE"
private const val SYMBOL_TWS_LIQUID_HOURS = "SYMBOL_TWS_LIQUID_HOURS"
private const val SYMBOL_TWS_LOCAL_SYMBOL = "SYMBOL_TWS_LOCAL_SYMBOL"
private const val SYMBOL_TWS_LONG_NAME = "SYMBOL_TWS_LONG_NAME"
private const val SYMBOL_TWS_MARKET_NAME = "SYMBOL_TWS_MARKET_NAME"
/**
 * The constant's name and its string value are both spelled MARKET_RULEI_DS, so any code that
 * looks this key up must use that exact spelling.
 */
private const val SYMBOL_TWS_MARKET_RULEI_DS = "SYMBOL_TWS_MARKET_RULEI_DS"
private const val SYMBOL_TWS_MD_SIZE_MULTIPLIER = "SYMBOL_TWS_MD_SIZE_MULTIPLIER"
private const val SYMBOL_TWS_MIN_SIZE = "SYMBOL_TWS_MIN_SIZE"
private const val SYMBOL_TWS_MIN_TICK = "SYMBOL_TWS_MIN_TICK"
private const val SYMBOL_TWS_MULTIPLIER = "SYMBOL_TWS_MULTIPLIER"
private const val SYMBOL_TWS_ORDER_TYPES = "SYMBOL_TWS_ORDER_TYPES"
private const val SYMBOL_TWS_PRICE_MAGNIFIER = "SYMBOL_TWS_PRICE_MAGNIFIER"
private const val SYMBOL_TWS_PRIMARY_EXCHANGE = "SYMBOL_TWS_PRIMARY_EXCHANGE"
private const val SYMBOL_TWS_REAL_EXPIRATION_DATE = "SYMBOL_TWS_REAL_EXPIRATION_DATE"
/**
 * Unlike the Flex put/call keys further down, this TWS right key gets a holder typed to Right
 * rather than a plain string holder.
 */
private const val SYMBOL_TWS_RIGHT = "SYMBOL_TWS_RIGHT"
private const val SYMBOL_TWS_SEC_TYPE = "SYMBOL_TWS_SEC_TYPE"
private const val SYMBOL_TWS_SIZE_INCREMENT = "SYMBOL_TWS_SIZE_INCREMENT"
private const val SYMBOL_TWS_SIZE_MIN_TICK = "SYMBOL_TWS_SIZE_MIN_TICK"
private const val SYMBOL_TWS_STOCK_TYPE = "SYMBOL_TWS_STOCK_TYPE"
private const val SYMBOL_TWS_STRIKE = "SYMBOL_TWS_STRIKE"
private const val SYMBOL_TWS_SUBCATEGORY = "SYMBOL_TWS_SUBCATEGORY"
private const val SYMBOL_TWS_SUGGESTED_SIZE_INCREMENT = "SYMBOL_TWS_SUGGESTED_SIZE_INCREMENT"
private const val SYMBOL_TWS_SYMBOL = "SYMBOL_TWS_SYMBOL"
private const val SYMBOL_TWS_TIME_ZONE_ID = "SYMBOL_TWS_TIME_ZONE_ID"
private const val SYMBOL_TWS_TRADING_CLASS = "SYMBOL_TWS_TRADING_CLASS"
private const val SYMBOL_TWS_TRADING_HOURS = "SYMBOL_TWS_TRADING_HOURS"
private const val SYMBOL_TWS_UNDER_CON_ID = "SYMBOL_TWS_UNDER_CON_ID"
private const val SYMBOL_TWS_UNDER_SEC_TYPE = "SYMBOL_TWS_UNDER_SEC_TYPE"
private const val SYMBOL_TWS_UNDER_SYMBOL = "SYMBOL_TWS_UNDER_SYMBOL"
private const val SYMBOL_TWS_VALID_EXCHANGES = "SYMBOL_TWS_VALID_EXCHANGES"

/**
 * The Flex activity keys are mirrored one-for-one by the trade-confirmation keys that follow, with
 * the same field suffixes in the same order. Only the ACTIVITY or TRADE_CONFIRM part of the prefix
 * tells the two sets apart.
 */
private const val SYMBOL_FLEX_ACTIVITY_LAST_SYNCHRONIZED = "SYMBOL_FLEX_ACTIVITY_LAST_SYNCHRONIZED"
private const val SYMBOL_FLEX_ACTIVITY_ASSET_CATEGORY = "SYMBOL_FLEX_ACTIVITY_ASSET_CATEGORY"
private const val SYMBOL_FLEX_ACTIVITY_CURRENCY = "SYMBOL_FLEX_ACTIVITY_CURRENCY"
private const val SYMBOL_FLEX_ACTIVITY_CUSIP = "SYMBOL_FLEX_ACTIVITY_CUSIP"
private const val SYMBOL_FLEX_ACTIVITY_DESCRIPTION = "SYMBOL_FLEX_ACTIVITY_DESCRIPTION"
private const val SYMBOL_FLEX_ACTIVITY_FIGI = "SYMBOL_FLEX_ACTIVITY_FIGI"
private const val SYMBOL_FLEX_ACTIVITY_ISIN = "SYMBOL_FLEX_ACTIVITY_ISIN"
private const val SYMBOL_FLEX_ACTIVITY_ISSUER = "SYMBOL_FLEX_ACTIVITY_ISSUER"
/**
 * A single key covers both the last trade date and the contract month, and its holder is a
 * LocalDate holder like the TWS contract-month holder.
 */
private const val SYMBOL_FLEX_ACTIVITY_LAST_TRADE_DATE_OR_CONTRACT_MONTH = "SYMBOL_FLEX_ACTIVITY_LAST_TRADE_DATE_OR_CONTRACT_MONTH"
private const val SYMBOL_FLEX_ACTIVITY_LISTING_EXCHANGE = "SYMBOL_FLEX_ACTIVITY_LISTING_EXCHANGE"
private const val SYMBOL_FLEX_ACTIVITY_LOCAL_SYMBOL = "SYMBOL_FLEX_ACTIVITY_LOCAL_SYMBOL"
private const val SYMBOL_FLEX_ACTIVITY_MULTIPLIER = "SYMBOL_FLEX_ACTIVITY_MULTIPLIER"
private const val SYMBOL_FLEX_ACTIVITY_PUT_CALL = "SYMBOL_FLEX_ACTIVITY_PUT_CALL"
private const val SYMBOL_FLEX_ACTIVITY_SECURITY_ID = "SYMBOL_FLEX_ACTIVITY_SECURITY_ID"
private const val SYMBOL_FLEX_ACTIVITY_SECURITY_ID_TYPE = "SYMBOL_FLEX_ACTIVITY_SECURITY_ID_TYPE"
private const val SYMBOL_FLEX_ACTIVITY_SETTLEMENT_POLICY_METHOD = "SYMBOL_FLEX_ACTIVITY_SETTLEMENT_POLICY_METHOD"
private const val SYMBOL_FLEX_ACTIVITY_STRIKE = "SYMBOL_FLEX_ACTIVITY_STRIKE"
private const val SYMBOL_FLEX_ACTIVITY_SUB_CATEGORY = "SYMBOL_FLEX_ACTIVITY_SUB_CATEGORY"
private const val SYMBOL_FLEX_ACTIVITY_SYMBOL = "SYMBOL_FLEX_ACTIVITY_SYMBOL"

/**
 * The fields match the activity group, so a field added to one Flex group without a matching entry
 * in the other breaks that symmetry.
 */
private const val SYMBOL_FLEX_TRADE_CONFIRM_LAST_SYNCHRONIZED = "SYMBOL_FLEX_TRADE_CONFIRM_LAST_SYNCHRONIZED"
private const val SYMBOL_FLEX_TRADE_CONFIRM_ASSET_CATEGORY = "SYMBOL_FLEX_TRADE_CONFIRM_ASSET_CATEGORY"
private const val SYMBOL_FLEX_TRADE_CONFIRM_CURRENCY = "SYMBOL_FLEX_TRADE_CONFIRM_CURRENCY"
private const val SYMBOL_FLEX_TRADE_CONFIRM_CUSIP = "SYMBOL_FLEX_TRADE_CONFIRM_CUSIP"
private const val SYMBOL_FLEX_TRADE_CONFIRM_DESCRIPTION = "SYMBOL_FLEX_TRADE_CONFIRM_DESCRIPTION"
private const val SYMBOL_FLEX_TRADE_CONFIRM_FIGI = "SYMBOL_FLEX_TRADE_CONFIRM_FIGI"
private const val SYMBOL_FLEX_TRADE_CONFIRM_ISIN = "SYMBOL_FLEX_TRADE_CONFIRM_ISIN"
private const val SYMBOL_FLEX_TRADE_CONFIRM_ISSUER = "SYMBOL_FLEX_TRADE_CONFIRM_ISSUER"
private const val SYMBOL_FLEX_TRADE_CONFIRM_LAST_TRADE_DATE_OR_CONTRACT_MONTH = "SYMBOL_FLEX_TRADE_CONFIRM_LAST_TRADE_DATE_OR_CONTRACT_MONTH"
private const val SYMBOL_FLEX_TRADE_CONFIRM_LISTING_EXCHANGE = "SYMBOL_FLEX_TRADE_CONFIRM_LISTING_EXCHANGE"
private const val SYMBOL_FLEX_TRADE_CONFIRM_LOCAL_SYMBOL = "SYMBOL_FLEX_TRADE_CONFIRM_LOCAL_SYMBOL"
private const val SYMBOL_FLEX_TRADE_CONFIRM_MULTIPLIER = "SYMBOL_FLEX_TRADE_CONFIRM_MULTIPLIER"
private const val SYMBOL_FLEX_TRADE_CONFIRM_PUT_CALL = "SYMBOL_FLEX_TRADE_CONFIRM_PUT_CALL"
private const val SYMBOL_FLEX_TRADE_CONFIRM_SECURITY_ID = "SYMBOL_FLEX_TRADE_CONFIRM_SECURITY_ID"
private const val SYMBOL_FLEX_TRADE_CONFIRM_SECURITY_ID_TYPE = "SYMBOL_FLEX_TRADE_CONFIRM_SECURITY_ID_TYPE"
private const val SYMBOL_FLEX_TRADE_CONFIRM_SETTLEMENT_POLICY_METHOD = "SYMBOL_FLEX_TRADE_CONFIRM_SETTLEMENT_POLICY_METHOD"
private const val SYMBOL_FLEX_TRADE_CONFIRM_STRIKE = "SYMBOL_FLEX_TRADE_CONFIRM_STRIKE"
private const val SYMBOL_FLEX_TRADE_CONFIRM_SUB_CATEGORY = "SYMBOL_FLEX_TRADE_CONFIRM_SUB_CATEGORY"
private const val SYMBOL_FLEX_TRADE_CONFIRM_SYMBOL = "SYMBOL_FLEX_TRADE_CONFIRM_SYMBOL"

/**
 * Every holder is lateinit, so reading one before it has been assigned throws
 * UninitializedPropertyAccessException instead of giving null. The type argument SymbolDB is the
 * business-layer entity imported above, which ties every holder to that one entity type.
 */
private lateinit var ibConId : GenericIntProperty<SymbolDB>
/**
 * The TWS holders follow the same order as their constants on the lines above, so the two lists
 * line up one-to-one. That makes a missing or out-of-place entry easy to spot when comparing them.
 */
private lateinit var ibTwsLastSynchronized: GenericInstantProperty<SymbolDB>
private lateinit var ibTwsAggGroup: GenericIntProperty<SymbolDB>
/**
 * The contract month is held as a LocalDate, not a string, so its value is kept as a full date,
 * not just a year and month.
 */
private lateinit var ibTwsContractMonth: GenericLocalDateProperty<SymbolDB>
private lateinit var ibTwsCategory: GenericStringProperty<SymbolDB>
private lateinit var ibTwsCurrency: GenericStringProperty<SymbolDB>
private lateinit var ibTwsDescription: GenericStringProperty<SymbolDB>
/**
 * Numeric TWS fields such as multipliers, ticks, sizes and the strike use the big-number holder,
 * while counts and ids use the Int holder.
 */
private lateinit var ibTwsEvMultiplier: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsEvRule: GenericStringProperty<SymbolDB>
private lateinit var ibTwsIndustry: GenericStringProperty<SymbolDB>
private lateinit var ibTwsLastTradingDate: GenericLocalDateProperty<SymbolDB>
private lateinit var ibTwsLiquidHours: GenericStringProperty<SymbolDB>
private lateinit var ibTwsLocalSymbol: GenericStringProperty<SymbolDB>
private lateinit var ibTwsLongName: GenericStringProperty<SymbolDB>
private lateinit var ibTwsMarketName: GenericStringProperty<SymbolDB>
/**
 * The rule ids are kept as one string in a single holder, not as a list.
 */
private lateinit var ibTwsMarketRuleIds: GenericStringProperty<SymbolDB>
/**
 * This field is the only size value in the TWS group held as an Int; the other size and tick
 * fields use the big-number holder.
 */
private lateinit var ibTwsMdSizeMultiplier: GenericIntProperty<SymbolDB>
private lateinit var ibTwsMinSize: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsMinTick: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsMultiplier: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsOrderTypes: GenericStringProperty<SymbolDB>
private lateinit var ibTwsPriceMagnifier: GenericIntProperty<SymbolDB>
private lateinit var ibTwsPrimaryExchange: GenericStringProperty<SymbolDB>
private lateinit var ibTwsRealExpirationDate: GenericLocalDateProperty<SymbolDB>
/**
 * This is the only holder with a second type argument. It exposes the field as a Right value while
 * its type name says it is mapped by a string property.
 */
private lateinit var ibTwsRight : GenericPropertyMappedByStringProperty<SymbolDB, Right>
private lateinit var ibTwsSecType: GenericStringProperty<SymbolDB>
private lateinit var ibTwsSizeIncrement: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsSizeMinTick: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsStockType: GenericStringProperty<SymbolDB>
private lateinit var ibTwsStrike: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsSubcategory: GenericStringProperty<SymbolDB>
private lateinit var ibTwsSuggestedSizeIncrement: GenericBigNumProperty<SymbolDB>
private lateinit var ibTwsSymbol: GenericStringProperty<SymbolDB>
private lateinit var ibTwsTimeZoneId: GenericStringProperty<SymbolDB>
private lateinit var ibTwsTradingClass: GenericStringProperty<SymbolDB>
private lateinit var ibTwsTradingHours: GenericStringProperty<SymbolDB>
/**
 * The underlying contract id uses the same Int holder type as ibConId, so the two can be compared
 * directly.
 */
private lateinit var ibTwsUnderConId: GenericIntProperty<SymbolDB>
private lateinit var ibTwsUnderSecType: GenericStringProperty<SymbolDB>
private lateinit var ibTwsUnderSymbol: GenericStringProperty<SymbolDB>
private lateinit var ibTwsValidExchanges: GenericStringProperty<SymbolDB>

/**
 * This begins the Flex activity holders. They keep the same order and value types as the
 * SYMBOL_FLEX_ACTIVITY constants, beginning with the Instant last-synchronized holder.
 */
private lateinit var ibFlexActivityLastSynchronized: GenericInstantProperty<SymbolDB>
private lateinit var ibFlexActivityAssetCategory: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityCurrency: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityCusip: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityDescription: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityFigi: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityIsin: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityIssuer: GenericStringProperty<SymbolDB>
/**
 * It is LocalDate-typed like the TWS contract-month and trading-date holders, though the combined
 * field name allows either a trade date or a contract month.
 */
private lateinit var ibFlexActivityLastTradeDateOrContractMonth: GenericLocalDateProperty<SymbolDB>
private lateinit var ibFlexActivityListingExchange: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityLocalSymbol: GenericStringProperty<SymbolDB>
/**
 * The Flex multiplier and strike use the big-number holder, matching the TWS fields with the same
 * names.
 */
private lateinit var ibFlexActivityMultiplier: GenericBigNumProperty<SymbolDB>
/**
 * Put/call is a plain string holder here, while the TWS right goes through the Right-mapped
 * holder.
 */
private lateinit var ibFlexActivityPutCall: GenericStringProperty<SymbolDB>
/**
 * The security id and its id type are separate string holders, so the meaning of the id is kept in
 * its own field.
 */
private lateinit var ibFlexActivitySecurityId: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivitySecurityIdType: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivitySettlementPolicyMethod: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivityStrike: GenericBigNumProperty<SymbolDB>
private lateinit var ibFlexActivitySubCategory: GenericStringProperty<SymbolDB>
private lateinit var ibFlexActivitySymbol: GenericStringProperty<SymbolDB>

/**
 * The trade-confirmation holders repeat the activity holders field for field with identical value
 * types. A type change to a field in one group leaves the matching field in the other group as it
 * was.
 */
private lateinit var ibFlexTradeConfirmLastSynchronized: GenericInstantProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmAssetCategory: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmCurrency: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmCusip: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmDescription: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmFigi: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmIsin: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmIssuer: GenericStringProperty<SymbolDB>
/**
 * It is declared with the same LocalDate holder type as its activity counterpart.
 */
private lateinit var ibFlexTradeConfirmLastTradeDateOrContractMonth: GenericLocalDateProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmListingExchange: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmLocalSymbol: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmMultiplier: GenericBigNumProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmPutCall: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmSecurityId: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmSecurityIdType: GenericStringProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmSettlementPolicyMethod: GenericStringProperty<SymbolDB>
/**
 * It is a big-number holder, as are the activity and TWS strike holders.
 */
private lateinit var ibFlexTradeConfirmStrike: GenericBigNumProperty<SymbolDB>
private lateinit var ibFlexTradeConfirmSubCategory: GenericStringProperty<SymbolDB>
/**
 * This is the last holder in the trade-confirmation group, matching the final
 * SYMBOL_FLEX_TRADE_CONFIRM_SYMBOL constant. Both the activity and confirmation lists end on the
 * symbol field.
 */
private lateinit var ibFlexTradeConfirmSymbol: GenericStringProperty<SymbolDB>
