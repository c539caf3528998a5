/*
 * Adds read-write extension properties to SymbolDB, each delegated to a generic property object
 * configured with the topic "IB" and a key that differs for every property here. The delegate
 * class is chosen by value type (Int, Instant, LocalDate, BigNum, String, or a String-mapped type)
 * and fixes the property's type. Each delegate gets getter and setter lambdas that receive the
 * SymbolDB, so one delegate instance can serve every receiver. The properties form three blocks:
 * TWS contract details, Flex activity data and Flex trade-confirm data. The two Flex blocks carry
 * the same nineteen fields, each block with its own last-synchronized Instant, and no property
 * reads another, so they can be set in any order.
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

// IB-specific properties of SymbolDB: TWS contract details and Flex activity/trade-confirm data,
// each stored as a generic property under the "IB" topic.
var SymbolDB.ibConId by GenericIntProperty(
    getter = { symbolDB -> symbolDB.ibConIdGet() },
    setter = { symbolDB -> symbolDB.ibConIdSet() },
    topic = "IB",
    key = "SYMBOL_CON_ID"
)

/**
 * Kept as an Instant apart from the Flex activity and trade-confirm stamps further down, so the
 * TWS block's sync time is tracked independently of the other two sources.
 */
var SymbolDB.ibTwsLastSynchronized by GenericInstantProperty(
    getter = { symbolDB -> symbolDB.ibTwsLastSynchronizedGet() },
    setter = { symbolDB -> symbolDB.ibTwsLastSynchronizedSet() },
    topic = "IB",
    key = "SYMBOL_TWS_LAST_SYNCHRONIZED"
)

/**
 * The property's type comes from the delegate class rather than a declaration, so changing this
 * value to a decimal means swapping GenericIntProperty for GenericBigNumProperty.
 */
var SymbolDB.ibTwsAggGroup by GenericIntProperty(
    getter = { symbolDB -> symbolDB.ibTwsAggGroupGet() },
    setter = { symbolDB -> symbolDB.ibTwsAggGroupSet() },
    topic = "IB",
    key = "SYMBOL_TWS_AGG_GROUP"
)

/**
 * LocalDate always carries a day, so a value that is only a month must be given some day by
 * whichever code sets it.
 */
var SymbolDB.ibTwsContractMonth by GenericLocalDateProperty(
    getter = { symbolDB -> symbolDB.ibTwsContractMonthGet() },
    setter = { symbolDB -> symbolDB.ibTwsContractMonthSet() },
    topic = "IB",
    key = "SYMBOL_TWS_CONTRACT_MONTH"
)

/**
 * Category and subcategory, further down, are two separate String keys; nothing here ties one to
 * the other.
 */
var SymbolDB.ibTwsCategory by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsCategoryGet() },
    setter = { symbolDB -> symbolDB.ibTwsCategorySet() },
    topic = "IB",
    key = "SYMBOL_TWS_CATEGORY"
)

/**
 * The TWS currency is separate from the Flex activity and trade-confirm currencies below, so the
 * three can hold different strings for the same SymbolDB.
 */
var SymbolDB.ibTwsCurrency by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsCurrencyGet() },
    setter = { symbolDB -> symbolDB.ibTwsCurrencySet() },
    topic = "IB",
    key = "SYMBOL_TWS_CURRENCY"
)

/**
 * Independent of ibTwsLongName and of both Flex descriptions; setting one never updates the
 * others.
 */
var SymbolDB.ibTwsDescription by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsDescriptionGet() },
    setter = { symbolDB -> symbolDB.ibTwsDescriptionSet() },
    topic = "IB",
    key = "SYMBOL_TWS_DESCRIPTION"
)

/**
 * BigNum, while ibTwsMdSizeMultiplier and ibTwsPriceMagnifier use Int delegates, so fractional
 * values fit here but not in those two.
 */
var SymbolDB.ibTwsEvMultiplier by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsEvMultiplierGet() },
    setter = { symbolDB -> symbolDB.ibTwsEvMultiplierSet() },
    topic = "IB",
    key = "SYMBOL_TWS_EV_MULTIPLIER"
)

/**
 * Set separately from ibTwsEvMultiplier; nothing here keeps the rule string and the multiplier
 * consistent with each other.
 */
var SymbolDB.ibTwsEvRule by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsEvRuleGet() },
    setter = { symbolDB -> symbolDB.ibTwsEvRuleSet() },
    topic = "IB",
    key = "SYMBOL_TWS_EV_RULE"
)

var SymbolDB.ibTwsIndustry by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsIndustryGet() },
    setter = { symbolDB -> symbolDB.ibTwsIndustrySet() },
    topic = "IB",
    key = "SYMBOL_TWS_INDUSTRY"
)

/**
 * One of three date-like TWS fields (contract month, last trading date, real expiration date),
 * each under its own LocalDate key with no cross-check between them.
 */
var SymbolDB.ibTwsLastTradingDate by GenericLocalDateProperty(
    getter = { symbolDB -> symbolDB.ibTwsLastTradingDateGet() },
    setter = { symbolDB -> symbolDB.ibTwsLastTradingDateSet() },
    topic = "IB",
    key = "SYMBOL_TWS_LAST_TRADING_DATE"
)

/**
 * Hours are kept as one opaque String, as with ibTwsTradingHours; splitting them into sessions and
 * pairing them with ibTwsTimeZoneId is left to callers.
 */
var SymbolDB.ibTwsLiquidHours by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsLiquidHoursGet() },
    setter = { symbolDB -> symbolDB.ibTwsLiquidHoursSet() },
    topic = "IB",
    key = "SYMBOL_TWS_LIQUID_HOURS"
)

/**
 * Local symbol, symbol and trading class are three independent String keys; setting one never
 * updates the others.
 */
var SymbolDB.ibTwsLocalSymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsLocalSymbolGet() },
    setter = { symbolDB -> symbolDB.ibTwsLocalSymbolSet() },
    topic = "IB",
    key = "SYMBOL_TWS_LOCAL_SYMBOL"
)

var SymbolDB.ibTwsLongName by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsLongNameGet() },
    setter = { symbolDB -> symbolDB.ibTwsLongNameSet() },
    topic = "IB",
    key = "SYMBOL_TWS_LONG_NAME"
)

/**
 * Plain String, separate from ibTwsPrimaryExchange and ibTwsValidExchanges.
 */
var SymbolDB.ibTwsMarketName by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsMarketNameGet() },
    setter = { symbolDB -> symbolDB.ibTwsMarketNameSet() },
    topic = "IB",
    key = "SYMBOL_TWS_MARKET_NAME"
)

/**
 * The key is spelled RULEI_DS and is not derived from the property name, so it must stay exactly
 * as written for the delegate to keep addressing the same entry; the several ids sit in one String
 * with splitting left to callers.
 */
var SymbolDB.ibTwsMarketRuleIds by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsMarketRuleIdsGet() },
    setter = { symbolDB -> symbolDB.ibTwsMarketRuleIdsSet() },
    topic = "IB",
    key = "SYMBOL_TWS_MARKET_RULEI_DS"
)

/**
 * Int, unlike ibTwsMinSize and ibTwsSizeIncrement, which are BigNum, so only whole numbers fit
 * here.
 */
var SymbolDB.ibTwsMdSizeMultiplier by GenericIntProperty(
    getter = { symbolDB -> symbolDB.ibTwsMdSizeMultiplierGet() },
    setter = { symbolDB -> symbolDB.ibTwsMdSizeMultiplierSet() },
    topic = "IB",
    key = "SYMBOL_TWS_MD_SIZE_MULTIPLIER"
)

/**
 * Min size, min tick, size increment, size min tick and suggested size increment all use the
 * BigNum delegate, so they share one numeric type.
 */
var SymbolDB.ibTwsMinSize by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsMinSizeGet() },
    setter = { symbolDB -> symbolDB.ibTwsMinSizeSet() },
    topic = "IB",
    key = "SYMBOL_TWS_MIN_SIZE"
)

var SymbolDB.ibTwsMinTick by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsMinTickGet() },
    setter = { symbolDB -> symbolDB.ibTwsMinTickSet() },
    topic = "IB",
    key = "SYMBOL_TWS_MIN_TICK"
)

/**
 * The TWS multiplier has its own key; the Flex activity and trade-confirm multipliers below are
 * stored separately and can differ.
 */
var SymbolDB.ibTwsMultiplier by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsMultiplierGet() },
    setter = { symbolDB -> symbolDB.ibTwsMultiplierSet() },
    topic = "IB",
    key = "SYMBOL_TWS_MULTIPLIER"
)

/**
 * List-like values (order types, valid exchanges, market rule ids) are each held as a single
 * String; no separator is imposed here.
 */
var SymbolDB.ibTwsOrderTypes by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsOrderTypesGet() },
    setter = { symbolDB -> symbolDB.ibTwsOrderTypesSet() },
    topic = "IB",
    key = "SYMBOL_TWS_ORDER_TYPES"
)

/**
 * Int delegate, like ibTwsMdSizeMultiplier, so a fractional value cannot be held.
 */
var SymbolDB.ibTwsPriceMagnifier by GenericIntProperty(
    getter = { symbolDB -> symbolDB.ibTwsPriceMagnifierGet() },
    setter = { symbolDB -> symbolDB.ibTwsPriceMagnifierSet() },
    topic = "IB",
    key = "SYMBOL_TWS_PRICE_MAGNIFIER"
)

/**
 * Separate from the Flex listing exchanges; nothing here copies a value between the TWS and Flex
 * blocks.
 */
var SymbolDB.ibTwsPrimaryExchange by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsPrimaryExchangeGet() },
    setter = { symbolDB -> symbolDB.ibTwsPrimaryExchangeSet() },
    topic = "IB",
    key = "SYMBOL_TWS_PRIMARY_EXCHANGE"
)

/**
 * Kept apart from ibTwsLastTradingDate; a caller that needs to compare the two must read both
 * properties.
 */
var SymbolDB.ibTwsRealExpirationDate by GenericLocalDateProperty(
    getter = { symbolDB ->
        symbolDB.ibTwsRealExpirationDateGet()
    },
    setter = { symbolDB ->
        symbolDB.ibTwsRealExpirationDateSet()
    },
    topic = "IB",
    key = "SYMBOL_TWS_REAL_EXPIRATION_DATE"
)

/**
 * The only property here that maps a domain type to a String code: encode turns a Right into a
 * code or null, and decode turns a code back into a Right. For example, Put becomes "Put" and
 * reads back as Put, and Call round-trips the same way. The encode when has no else branch, so a
 * new Right value needs a branch here.
 */
var SymbolDB.ibTwsRight by GenericPropertyMappedByStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsRightGet() },
    setter = { symbolDB -> symbolDB.ibTwsRightSet() },
    topic = "IB",
    key = "SYMBOL_TWS_RIGHT",
    encode = { right: Right ->
        when (right) {
            // The codes are exactly "Put" and "Call", and decode below matches them
            // case-sensitively, so both lambdas must change together.
            Right.Put -> {
                "Put"
            }
            Right.Call -> {
                "Call"
            }
            // None has no code and encodes to null; what happens to a null code is decided by the
            // delegate, not here.
            Right.None -> {
                null
            }
        }
    },
    decode = { code: String ->
        when (code) {
            "Put" -> {
                Right.Put
            }
            "Call" -> {
                Right.Call
            }
            else -> {
                // Any other string, such as "put", "P" or "", decodes to None, so an unrecognized
                // code reads back as None rather than failing.
                Right.None
            }
        }
    }
)

/**
 * Unlike ibTwsRight, the security type is not mapped to an enum, so any text is kept as given.
 */
var SymbolDB.ibTwsSecType by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsSecTypeGet() },
    setter = { symbolDB -> symbolDB.ibTwsSecTypeSet() },
    topic = "IB",
    key = "SYMBOL_TWS_SEC_TYPE"
)

var SymbolDB.ibTwsSizeIncrement by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsSizeIncrementGet() },
    setter = { symbolDB -> symbolDB.ibTwsSizeIncrementSet() },
    topic = "IB",
    key = "SYMBOL_TWS_SIZE_INCREMENT"
)

var SymbolDB.ibTwsSizeMinTick by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsSizeMinTickGet() },
    setter = { symbolDB -> symbolDB.ibTwsSizeMinTickSet() },
    topic = "IB",
    key = "SYMBOL_TWS_SIZE_MIN_TICK"
)

var SymbolDB.ibTwsStockType by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsStockTypeGet() },
    setter = { symbolDB -> symbolDB.ibTwsStockTypeSet() },
    topic = "IB",
    key = "SYMBOL_TWS_STOCK_TYPE"
)

/**
 * The TWS strike is separate from ibFlexActivityStrike and ibFlexTradeConfirmStrike; all three are
 * BigNum.
 */
var SymbolDB.ibTwsStrike by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibTwsStrikeGet() },
    setter = { symbolDB -> symbolDB.ibTwsStrikeSet() },
    topic = "IB",
    key = "SYMBOL_TWS_STRIKE"
)

var SymbolDB.ibTwsSubcategory by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsSubcategoryGet() },
    setter = { symbolDB -> symbolDB.ibTwsSubcategorySet() },
    topic = "IB",
    key = "SYMBOL_TWS_SUBCATEGORY"
)

/**
 * BigNum like ibTwsSizeIncrement, but under its own key; neither is derived from the other.
 */
var SymbolDB.ibTwsSuggestedSizeIncrement by GenericBigNumProperty(
    getter = { symbolDB ->
        symbolDB.ibTwsSuggestedSizeIncrementGet()
    },
    setter = { symbolDB ->
        symbolDB.ibTwsSuggestedSizeIncrementSet()
    },
    topic = "IB",
    key = "SYMBOL_TWS_SUGGESTED_SIZE_INCREMENT"
)

var SymbolDB.ibTwsSymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsSymbolGet() },
    setter = { symbolDB -> symbolDB.ibTwsSymbolSet() },
    topic = "IB",
    key = "SYMBOL_TWS_SYMBOL"
)

/**
 * Held as a String; nothing here checks that it names a valid time zone.
 */
var SymbolDB.ibTwsTimeZoneId by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsTimeZoneIdGet() },
    setter = { symbolDB -> symbolDB.ibTwsTimeZoneIdSet() },
    topic = "IB",
    key = "SYMBOL_TWS_TIME_ZONE_ID"
)

var SymbolDB.ibTwsTradingClass by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsTradingClassGet() },
    setter = { symbolDB -> symbolDB.ibTwsTradingClassSet() },
    topic = "IB",
    key = "SYMBOL_TWS_TRADING_CLASS"
)

var SymbolDB.ibTwsTradingHours by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsTradingHoursGet() },
    setter = { symbolDB -> symbolDB.ibTwsTradingHoursSet() },
    topic = "IB",
    key = "SYMBOL_TWS_TRADING_HOURS"
)

/**
 * Int like ibConId; the underlying symbol and security type below are kept separately and are not
 * derived from this id.
 */
var SymbolDB.ibTwsUnderConId by GenericIntProperty(
    getter = { symbolDB -> symbolDB.ibTwsUnderConIdGet() },
    setter = { symbolDB -> symbolDB.ibTwsUnderConIdSet() },
    topic = "IB",
    key = "SYMBOL_TWS_UNDER_CON_ID"
)

var SymbolDB.ibTwsUnderSecType by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsUnderSecTypeGet() },
    setter = { symbolDB -> symbolDB.ibTwsUnderSecTypeSet() },
    topic = "IB",
    key = "SYMBOL_TWS_UNDER_SEC_TYPE"
)

var SymbolDB.ibTwsUnderSymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsUnderSymbolGet() },
    setter = { symbolDB -> symbolDB.ibTwsUnderSymbolSet() },
    topic = "IB",
    key = "SYMBOL_TWS_UNDER_SYMBOL"
)

/**
 * Last field of the TWS block; the valid exchanges are kept as one String, like ibTwsOrderTypes.
 */
var SymbolDB.ibTwsValidExchanges by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibTwsValidExchangesGet() },
    setter = { symbolDB -> symbolDB.ibTwsValidExchangesSet() },
    topic = "IB",
    key = "SYMBOL_TWS_VALID_EXCHANGES"
)

/**
 * Starts the Flex activity block, whose nineteen properties mirror the trade-confirm block one for
 * one, with keys differing only in ACTIVITY versus TRADE_CONFIRM; a field added to one block needs
 * its twin in the other to keep them aligned.
 */
var SymbolDB.ibFlexActivityLastSynchronized by GenericInstantProperty(
    getter = { symbolDB ->
        symbolDB.ibFlexActivityLastSynchronizedGet()
    },
    setter = { symbolDB ->
        symbolDB.ibFlexActivityLastSynchronizedSet()
    },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_LAST_SYNCHRONIZED"
)

/**
 * Asset category here and ibTwsSecType are independent strings; neither is checked against the
 * other.
 */
var SymbolDB.ibFlexActivityAssetCategory by GenericStringProperty(
    getter = { symbolDB ->
        symbolDB.ibFlexActivityAssetCategoryGet()
    },
    setter = { symbolDB ->
        symbolDB.ibFlexActivityAssetCategorySet()
    },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_ASSET_CATEGORY"
)

var SymbolDB.ibFlexActivityCurrency by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityCurrencyGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityCurrencySet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_CURRENCY"
)

/**
 * Cusip, Figi and Isin are three independent String keys; setting one does not fill in the others.
 */
var SymbolDB.ibFlexActivityCusip by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityCusipGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityCusipSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_CUSIP"
)

var SymbolDB.ibFlexActivityDescription by GenericStringProperty(
    getter = { symbolDB ->
        symbolDB.ibFlexActivityDescriptionGet()
    },
    setter = { symbolDB ->
        symbolDB.ibFlexActivityDescriptionSet()
    },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_DESCRIPTION"
)

var SymbolDB.ibFlexActivityFigi by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityFigiGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityFigiSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_FIGI"
)

var SymbolDB.ibFlexActivityIsin by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityIsinGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityIsinSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_ISIN"
)

var SymbolDB.ibFlexActivityIssuer by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityIssuerGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityIssuerSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_ISSUER"
)

/**
 * Held as LocalDate even though the name also allows a contract month, so a month-only value must
 * be given a day by whoever sets it.
 */
var SymbolDB.ibFlexActivityLastTradeDateOrContractMonth by GenericLocalDateProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityLastTradeDateOrContractMonthGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityLastTradeDateOrContractMonthSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_LAST_TRADE_DATE_OR_CONTRACT_MONTH"
)

var SymbolDB.ibFlexActivityListingExchange by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityListingExchangeGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityListingExchangeSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_LISTING_EXCHANGE"
)

var SymbolDB.ibFlexActivityLocalSymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityLocalSymbolGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityLocalSymbolSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_LOCAL_SYMBOL"
)

/**
 * BigNum, matching ibTwsMultiplier's type, so the two can be compared without conversion.
 */
var SymbolDB.ibFlexActivityMultiplier by GenericBigNumProperty(
    getter = { symbolDB ->
        symbolDB.ibFlexActivityMultiplierGet()
    },
    setter = { symbolDB ->
        symbolDB.ibFlexActivityMultiplierSet()
    },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_MULTIPLIER"
)

/**
 * Put/call is a plain String here, not mapped to Right as ibTwsRight is, so no encode or decode
 * applies and any text is kept.
 */
var SymbolDB.ibFlexActivityPutCall by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityPutCallGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityPutCallSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_PUT_CALL"
)

/**
 * The security id and its type, next, are two independent strings; setting one does not set the
 * other.
 */
var SymbolDB.ibFlexActivitySecurityId by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivitySecurityIdGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivitySecurityIdSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_SECURITY_ID"
)

var SymbolDB.ibFlexActivitySecurityIdType by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivitySecurityIdTypeGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivitySecurityIdTypeSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_SECURITY_ID_TYPE"
)

var SymbolDB.ibFlexActivitySettlementPolicyMethod by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivitySettlementPolicyMethodGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivitySettlementPolicyMethodSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_SETTLEMENT_POLICY_METHOD"
)

/**
 * BigNum strike for the activity block; the trade-confirm strike below is stored under its own
 * key.
 */
var SymbolDB.ibFlexActivityStrike by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivityStrikeGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivityStrikeSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_STRIKE"
)

var SymbolDB.ibFlexActivitySubCategory by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivitySubCategoryGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivitySubCategorySet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_SUB_CATEGORY"
)

/**
 * Last field of the activity block, separate from ibTwsSymbol and ibFlexTradeConfirmSymbol.
 */
var SymbolDB.ibFlexActivitySymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexActivitySymbolGet() },
    setter = { symbolDB -> symbolDB.ibFlexActivitySymbolSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_ACTIVITY_SYMBOL"
)

/**
 * Starts the trade-confirm block with its own Instant, so the activity and trade-confirm sync
 * times can differ for the same SymbolDB.
 */
var SymbolDB.ibFlexTradeConfirmLastSynchronized by GenericInstantProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmLastSynchronizedGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmLastSynchronizedSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_LAST_SYNCHRONIZED"
)

var SymbolDB.ibFlexTradeConfirmAssetCategory by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmAssetCategoryGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmAssetCategorySet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_ASSET_CATEGORY"
)

var SymbolDB.ibFlexTradeConfirmCurrency by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmCurrencyGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmCurrencySet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_CURRENCY"
)

var SymbolDB.ibFlexTradeConfirmCusip by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmCusipGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmCusipSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_CUSIP"
)

var SymbolDB.ibFlexTradeConfirmDescription by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmDescriptionGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmDescriptionSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_DESCRIPTION"
)

/**
 * As in the activity block, Cusip, Figi and Isin are independent String keys.
 */
var SymbolDB.ibFlexTradeConfirmFigi by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmFigiGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmFigiSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_FIGI"
)

var SymbolDB.ibFlexTradeConfirmIsin by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmIsinGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmIsinSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_ISIN"
)

var SymbolDB.ibFlexTradeConfirmIssuer by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmIssuerGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmIssuerSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_ISSUER"
)

/**
 * Held as LocalDate, so a contract month needs a day chosen by whoever sets it, as with the
 * activity twin.
 */
var SymbolDB.ibFlexTradeConfirmLastTradeDateOrContractMonth by GenericLocalDateProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmLastTradeDateOrContractMonthGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmLastTradeDateOrContractMonthSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_LAST_TRADE_DATE_OR_CONTRACT_MONTH"
)

var SymbolDB.ibFlexTradeConfirmListingExchange by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmListingExchangeGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmListingExchangeSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_LISTING_EXCHANGE"
)

var SymbolDB.ibFlexTradeConfirmLocalSymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmLocalSymbolGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmLocalSymbolSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_LOCAL_SYMBOL"
)

/**
 * BigNum, matching ibFlexActivityMultiplier and ibTwsMultiplier, each under its own key.
 */
var SymbolDB.ibFlexTradeConfirmMultiplier by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmMultiplierGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmMultiplierSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_MULTIPLIER"
)

/**
 * Plain String, not mapped to Right; any text is kept as given.
 */
var SymbolDB.ibFlexTradeConfirmPutCall by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmPutCallGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmPutCallSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_PUT_CALL"
)

var SymbolDB.ibFlexTradeConfirmSecurityId by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmSecurityIdGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmSecurityIdSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_SECURITY_ID"
)

/**
 * Independent of ibFlexTradeConfirmSecurityId; the two are set separately.
 */
var SymbolDB.ibFlexTradeConfirmSecurityIdType by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmSecurityIdTypeGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmSecurityIdTypeSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_SECURITY_ID_TYPE"
)

var SymbolDB.ibFlexTradeConfirmSettlementPolicyMethod by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmSettlementPolicyMethodGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmSettlementPolicyMethodSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_SETTLEMENT_POLICY_METHOD"
)

/**
 * BigNum strike, separate from the TWS and activity strikes.
 */
var SymbolDB.ibFlexTradeConfirmStrike by GenericBigNumProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmStrikeGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmStrikeSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_STRIKE"
)

var SymbolDB.ibFlexTradeConfirmSubCategory by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmSubCategoryGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmSubCategorySet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_SUB_CATEGORY"
)

/**
 * Last field of the trade-confirm block, mirroring ibFlexActivitySymbol under its own key.
 */
var SymbolDB.ibFlexTradeConfirmSymbol by GenericStringProperty(
    getter = { symbolDB -> symbolDB.ibFlexTradeConfirmSymbolGet() },
    setter = { symbolDB -> symbolDB.ibFlexTradeConfirmSymbolSet() },
    topic = "IB",
    key = "SYMBOL_FLEX_TRADE_CONFIRM_SYMBOL"
)
