/*
 * Carries an order placement as a map keyed by field name and moves it between that map and the
 * TWS stream. parseParameter fills a linked map one field at a time and passes it to
 * PlaceOrderRequest. writeParameter emits the same fields in the same order through the typed
 * getters. Besides the version thresholds, many fields depend on values that came earlier in the
 * same message: secType, orderType, exchange, deltaNeutralOrderType, scalePriceIncrement,
 * hedgeType, deltaNeutralContract, algoStrategy, conditions and competeAgainstBestOffset. Both
 * sides test those values on the raw map, so each controlling field must come before the fields it
 * controls. Five list fields have no default coding and are left to abstract hooks.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.PlaceOrderRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.fromTwsApi
import com.weldenor.trading.ib.tws.api.type.toTwsApi

/**
 * Base of [PlaceOrderRequest] (message id 3): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedPlaceOrderRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * The parser stores this only when the version is below 145, and writeParameter reads it only
     * under that same gate. For a map parsed at 145 or above, or with no known version, the key is
     * missing and this non-null cast throws if the getter is called.
     */
    val version: Int
        get() = values["version"] as Int

    /**
     * Present on both sides at every version. From version 145 on it is the first field of the
     * body, because version is no longer sent.
     */
    val requestId: Int
        get() = values["requestId"] as Int

    /**
     * Nullable here and read with readInt, unlike the non-null conId of the market-depth request.
     * Below version 46 the key is missing and the getter simply returns null.
     */
    val conId: Int?
        get() = values["conId"] as Int?

    val symbol: String?
        get() = values["symbol"] as String?

    val secType: String?
        get() = values["secType"] as String?

    val lastTradeDateOrContractMonth: String?
        get() = values["lastTradeDateOrContractMonth"] as String?

    val strike: XBigNum?
        get() = values["strike"] as XBigNum?

    val right: Right?
        get() = values["right"] as Right?

    val multiplier: String?
        get() = values["multiplier"] as String?

    val exchange: String?
        get() = values["exchange"] as String?

    val primaryExchange: String?
        get() = values["primaryExchange"] as String?

    val currency: String?
        get() = values["currency"] as String?

    val localSymbol: String?
        get() = values["localSymbol"] as String?

    val tradingClass: String?
        get() = values["tradingClass"] as String?

    val secIdType: String?
        get() = values["secIdType"] as String?

    val secId: String?
        get() = values["secId"] as String?

    val action: String?
        get() = values["action"] as String?

    val totalQuantity: XBigNum?
        get() = values["totalQuantity"] as XBigNum?

    val orderType: String?
        get() = values["orderType"] as String?

    val lmtPrice: XBigNum?
        get() = values["lmtPrice"] as XBigNum?

    val auxPrice: XBigNum?
        get() = values["auxPrice"] as XBigNum?

    val tif: String?
        get() = values["tif"] as String?

    val ocaGroup: String?
        get() = values["ocaGroup"] as String?

    val account: String?
        get() = values["account"] as String?

    val openClose: String?
        get() = values["openClose"] as String?

    val origin: Int?
        get() = values["origin"] as Int?

    val orderRef: String?
        get() = values["orderRef"] as String?

    val transmit: Boolean
        get() = values["transmit"] as Boolean

    /**
     * Like transmit before it, these non-null fields have no gate. The parser stores each of them
     * every time, so the getters always find a value in a map it built.
     */
    val parentId: Int
        get() = values["parentId"] as Int

    val blockOrder: Boolean
        get() = values["blockOrder"] as Boolean

    val sweepToFill: Boolean
        get() = values["sweepToFill"] as Boolean

    val displaySize: Int
        get() = values["displaySize"] as Int

    val triggerMethod: Int
        get() = values["triggerMethod"] as Int

    val outsideRth: Boolean
        get() = values["outsideRth"] as Boolean

    val hidden: Boolean
        get() = values["hidden"] as Boolean

    val comboLegs: List<DataComboLegs>
        get() = values["comboLegs"] as List<DataComboLegs>

    val orderComboLegPrices: List<DataOrderComboLegPrices>
        get() = values["orderComboLegPrices"] as List<DataOrderComboLegPrices>

    val smartComboRoutingParams: List<DataSmartComboRoutingParams>
        get() = values["smartComboRoutingParams"] as List<DataSmartComboRoutingParams>

    /**
     * An ungated nullable string stored under the key skip1. The name is used as it stands, both
     * in the map and in toString.
     */
    val skip1: String?
        get() = values["skip1"] as String?

    val discretionaryAmt: XBigNum?
        get() = values["discretionaryAmt"] as XBigNum?

    val goodAfterTime: String?
        get() = values["goodAfterTime"] as String?

    val goodTillDate: String?
        get() = values["goodTillDate"] as String?

    val faGroup: String?
        get() = values["faGroup"] as String?

    val faMethod: String?
        get() = values["faMethod"] as String?

    val faPercentage: String?
        get() = values["faPercentage"] as String?

    val ffaProfile: String?
        get() = values["ffaProfile"] as String?

    val modelCode: String?
        get() = values["modelCode"] as String?

    val shortSaleSlot: Int
        get() = values["shortSaleSlot"] as Int

    /**
     * An ungated nullable string. The exemptCode that follows it on the wire is a non-null Int
     * stored only from version 51, so its getter throws on maps parsed below that.
     */
    val designatedLocation: String?
        get() = values["designatedLocation"] as String?

    val exemptCode: Int
        get() = values["exemptCode"] as Int

    /**
     * An ungated non-null Int, read with readIntNotNull and written with writeInt.
     */
    val ocaType: Int
        get() = values["ocaType"] as Int

    val rule80A: String?
        get() = values["rule80A"] as String?

    val settlingFirm: String?
        get() = values["settlingFirm"] as String?

    val allOrNone: Boolean
        get() = values["allOrNone"] as Boolean

    /**
     * A nullable Int, read with readInt and passed to writeInt as is, so a null read goes back out
     * as the same null argument.
     */
    val minQty: Int?
        get() = values["minQty"] as Int?

    val percentOffset: XBigNum?
        get() = values["percentOffset"] as XBigNum?

    val skip2: Boolean
        get() = values["skip2"] as Boolean

    /**
     * A non-null Boolean like skip2, read with readBooleanNotNull. The skip4 that follows it is a
     * nullable decimal instead.
     */
    val skip3: Boolean
        get() = values["skip3"] as Boolean

    /**
     * A nullable decimal written through writeDecimal. Its name is kept unchanged as the map key.
     */
    val skip4: XBigNum?
        get() = values["skip4"] as XBigNum?

    val auctionStrategy: Int
        get() = values["auctionStrategy"] as Int

    /**
     * This run of decimals, through stockRangeUpper, has no gate and every value is nullable. Each
     * getter returns null both for a null read and for a missing key.
     */
    val startingPrice: XBigNum?
        get() = values["startingPrice"] as XBigNum?

    val stockRefPrice: XBigNum?
        get() = values["stockRefPrice"] as XBigNum?

    val delta: XBigNum?
        get() = values["delta"] as XBigNum?

    val stockRangeLower: XBigNum?
        get() = values["stockRangeLower"] as XBigNum?

    val stockRangeUpper: XBigNum?
        get() = values["stockRangeUpper"] as XBigNum?

    val overridePercentageConstraints: Boolean
        get() = values["overridePercentageConstraints"] as Boolean

    /**
     * The deltaNeutral fields after deltaNeutralAuxPrice are stored only when
     * deltaNeutralOrderType is neither null nor empty. For an order without one, all eight of
     * their nullable getters return null.
     */
    val volatility: XBigNum?
        get() = values["volatility"] as XBigNum?

    val volatilityType: Int?
        get() = values["volatilityType"] as Int?

    val deltaNeutralOrderType: String?
        get() = values["deltaNeutralOrderType"] as String?

    val deltaNeutralAuxPrice: XBigNum?
        get() = values["deltaNeutralAuxPrice"] as XBigNum?

    val deltaNeutralConId: Int?
        get() = values["deltaNeutralConId"] as Int?

    val deltaNeutralSettlingFirm: String?
        get() = values["deltaNeutralSettlingFirm"] as String?

    val deltaNeutralClearingAccount: String?
        get() = values["deltaNeutralClearingAccount"] as String?

    val deltaNeutralClearingIntent: String?
        get() = values["deltaNeutralClearingIntent"] as String?

    val deltaNeutralOpenClose: String?
        get() = values["deltaNeutralOpenClose"] as String?

    val deltaNeutralShortSale: Boolean?
        get() = values["deltaNeutralShortSale"] as Boolean?

    val deltaNeutralShortSaleSlot: Int?
        get() = values["deltaNeutralShortSaleSlot"] as Int?

    val deltaNeutralDesignatedLocation: String?
        get() = values["deltaNeutralDesignatedLocation"] as String?

    val continuousUpdate: Int
        get() = values["continuousUpdate"] as Int

    /**
     * A nullable Int with no gate. The trailing and scale fields after it start the next set of
     * gates, which depend on the version and on scalePriceIncrement.
     */
    val referencePriceType: Int?
        get() = values["referencePriceType"] as Int?

    val trailStopPrice: XBigNum?
        get() = values["trailStopPrice"] as XBigNum?

    val trailingPercent: XBigNum?
        get() = values["trailingPercent"] as XBigNum?

    val scaleInitLevelSize: Int?
        get() = values["scaleInitLevelSize"] as Int?

    val scaleSubsLevelSize: Int?
        get() = values["scaleSubsLevelSize"] as Int?

    val scalePriceIncrement: XBigNum?
        get() = values["scalePriceIncrement"] as XBigNum?

    val scalePriceAdjustValue: XBigNum?
        get() = values["scalePriceAdjustValue"] as XBigNum?

    val scalePriceAdjustInterval: Int?
        get() = values["scalePriceAdjustInterval"] as Int?

    val scaleProfitOffset: XBigNum?
        get() = values["scaleProfitOffset"] as XBigNum?

    val scaleAutoReset: Boolean?
        get() = values["scaleAutoReset"] as Boolean?

    val scaleInitPosition: Int?
        get() = values["scaleInitPosition"] as Int?

    val scaleInitFillQty: Int?
        get() = values["scaleInitFillQty"] as Int?

    val scaleRandomPercent: Boolean?
        get() = values["scaleRandomPercent"] as Boolean?

    val scaleTable: String?
        get() = values["scaleTable"] as String?

    val activeStartTime: String?
        get() = values["activeStartTime"] as String?

    val activeStopTime: String?
        get() = values["activeStopTime"] as String?

    val hedgeType: String?
        get() = values["hedgeType"] as String?

    val hedgeParam: String?
        get() = values["hedgeParam"] as String?

    val optOutSmartRouting: Boolean
        get() = values["optOutSmartRouting"] as Boolean

    /**
     * Stored only from version 39. Because the getter is nullable, it returns null below that
     * version instead of throwing.
     */
    val clearingAccount: String?
        get() = values["clearingAccount"] as String?

    val clearingIntent: String?
        get() = values["clearingIntent"] as String?

    val notHeld: Boolean
        get() = values["notHeld"] as Boolean

    /**
     * A non-null Boolean stored only from version 40. It also decides whether the three
     * deltaNeutralContract fields after it travel. Both sides test it with == true, so a missing
     * key counts as false.
     */
    val deltaNeutralContract: Boolean
        get() = values["deltaNeutralContract"] as Boolean

    /**
     * Present only when deltaNeutralContract was true and the version is at least 40. Otherwise
     * the key is absent and this getter and the two after it return null.
     */
    val deltaNeutralContractConId: Int?
        get() = values["deltaNeutralContractConId"] as Int?

    val deltaNeutralContractDelta: XBigNum?
        get() = values["deltaNeutralContractDelta"] as XBigNum?

    val deltaNeutralContractPrice: XBigNum?
        get() = values["deltaNeutralContractPrice"] as XBigNum?

    val algoStrategy: String?
        get() = values["algoStrategy"] as String?

    val algoParams: List<DataAlgoParams>
        get() = values["algoParams"] as List<DataAlgoParams>

    /**
     * Stored from version 71. The algoParams list just before it is always present in a parsed
     * map; it is empty when algoStrategy is null or empty or the version is below 41.
     */
    val algoId: String?
        get() = values["algoId"] as String?

    val whatIf: Boolean
        get() = values["whatIf"] as Boolean

    /**
     * A nullable string stored from version 70, so maps from older versions yield null here.
     */
    val orderMiscOptions: String?
        get() = values["orderMiscOptions"] as String?

    val solicited: Boolean
        get() = values["solicited"] as Boolean

    /**
     * A non-null Boolean stored only from version 76, as is randomizePrice. On maps parsed below
     * 76 both getters throw.
     */
    val randomizeSize: Boolean
        get() = values["randomizeSize"] as Boolean

    /**
     * Has the same gate as randomizeSize, so the two are always stored together or skipped
     * together.
     */
    val randomizePrice: Boolean
        get() = values["randomizePrice"] as Boolean

    /**
     * This field and the four after it are stored only for orderType PEG BENCH from version 102.
     * For every other order type all five getters return null.
     */
    val referenceContractId: Int?
        get() = values["referenceContractId"] as Int?

    val isPeggedChangeAmountDecrease: Boolean?
        get() = values["isPeggedChangeAmountDecrease"] as Boolean?

    val peggedChangeAmount: XBigNum?
        get() = values["peggedChangeAmount"] as XBigNum?

    val referenceChangeAmount: XBigNum?
        get() = values["referenceChangeAmount"] as XBigNum?

    val referenceExchangeId: String?
        get() = values["referenceExchangeId"] as String?

    val conditions: List<DataConditions>
        get() = values["conditions"] as List<DataConditions>

    /**
     * Stored only when the conditions list is non-empty at version 102 or above. With no
     * conditions, both this field and conditionsCancelOrder read back as null.
     */
    val conditionsIgnoreRth: Boolean?
        get() = values["conditionsIgnoreRth"] as Boolean?

    val conditionsCancelOrder: Boolean?
        get() = values["conditionsCancelOrder"] as Boolean?

    val adjustedOrderType: String?
        get() = values["adjustedOrderType"] as String?

    val triggerPrice: XBigNum?
        get() = values["triggerPrice"] as XBigNum?

    val lmtPriceOffset: XBigNum?
        get() = values["lmtPriceOffset"] as XBigNum?

    val adjustedStopPrice: XBigNum?
        get() = values["adjustedStopPrice"] as XBigNum?

    val adjustedStopLimitPrice: XBigNum?
        get() = values["adjustedStopLimitPrice"] as XBigNum?

    val adjustedTrailingAmount: XBigNum?
        get() = values["adjustedTrailingAmount"] as XBigNum?

    val adjustableTrailingUnit: Int
        get() = values["adjustableTrailingUnit"] as Int

    /**
     * From here on each field has a single version threshold, between 105 and 183. The exceptions
     * are the fields near the end whose presence also depends on exchange or orderType.
     */
    val extOperator: String?
        get() = values["extOperator"] as String?

    val softDollarTierName: String?
        get() = values["softDollarTierName"] as String?

    val softDollarTierValue: String?
        get() = values["softDollarTierValue"] as String?

    val cashQty: XBigNum?
        get() = values["cashQty"] as XBigNum?

    val mifid2DecisionMaker: String?
        get() = values["mifid2DecisionMaker"] as String?

    val mifid2DecisionAlgo: String?
        get() = values["mifid2DecisionAlgo"] as String?

    val mifid2ExecutionTrader: String?
        get() = values["mifid2ExecutionTrader"] as String?

    val mifid2ExecutionAlgo: String?
        get() = values["mifid2ExecutionAlgo"] as String?

    val dontUseAutoPriceForHedge: Boolean
        get() = values["dontUseAutoPriceForHedge"] as Boolean

    /**
     * Stored from version 145, the same threshold at which version stops being sent. A request
     * therefore carries one of the two, never both.
     */
    val isOmsContainer: Boolean
        get() = values["isOmsContainer"] as Boolean

    /**
     * A non-null Boolean stored from version 148, so the getter throws on maps parsed below that.
     */
    val discretionaryUpToLimitPrice: Boolean
        get() = values["discretionaryUpToLimitPrice"] as Boolean

    /**
     * A nullable string stored from version 151 and written with writeString.
     */
    val usePriceMgmtAlgo: String?
        get() = values["usePriceMgmtAlgo"] as String?

    val duration: Int?
        get() = values["duration"] as Int?

    val postToAts: Int?
        get() = values["postToAts"] as Int?

    val autoCancelParent: Boolean
        get() = values["autoCancelParent"] as Boolean

    /**
     * The remaining fields are all nullable strings, so a missing key reads as null. minTradeQty,
     * minCompeteSize, competeAgainstBestOffset and the two mid offsets also depend on earlier
     * values.
     */
    val advancedErrorOverride: String?
        get() = values["advancedErrorOverride"] as String?

    val manualOrderTime: String?
        get() = values["manualOrderTime"] as String?

    val minTradeQty: String?
        get() = values["minTradeQty"] as String?

    val minCompeteSize: String?
        get() = values["minCompeteSize"] as String?

    val competeAgainstBestOffset: String?
        get() = values["competeAgainstBestOffset"] as String?

    val midOffsetAtWhole: String?
        get() = values["midOffsetAtWhole"] as String?

    val midOffsetAtHalf: String?
        get() = values["midOffsetAtHalf"] as String?

    val customerAccount: String?
        get() = values["customerAccount"] as String?

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Example: when no version is known the value is Int.MAX_VALUE. Every sv >= N gate then
        // passes and the two sv < N gates fail, so version and ffaProfile are left out and every
        // other version-gated field is written.
        val sv = state.apiVersion ?: Int.MAX_VALUE
        // The gates that depend on field values test this raw map instead of the getters. A
        // missing key then compares as null, and the gate fails instead of throwing.
        val m = values
        // At version 144 the body starts with version and then requestId; at 145 it starts with
        // requestId. The parser applies the same test, so both sides agree.
        if (sv < 145) writeFieldVersion(ostream, state, version)
        writeFieldRequestId(ostream, state, requestId)
        // The nullable conId is passed to writeInt unchanged.
        if (sv >= 46) writeFieldConId(ostream, state, conId)
        writeFieldSymbol(ostream, state, symbol)
        writeFieldSecType(ostream, state, secType)
        writeFieldLastTradeDateOrContractMonth(ostream, state, lastTradeDateOrContractMonth)
        writeFieldStrike(ostream, state, strike)
        writeFieldRight(ostream, state, right)
        writeFieldMultiplier(ostream, state, multiplier)
        writeFieldExchange(ostream, state, exchange)
        // Has no gate here, while the market-depth request sends primaryExchange only from version
        // 149.
        writeFieldPrimaryExchange(ostream, state, primaryExchange)
        writeFieldCurrency(ostream, state, currency)
        writeFieldLocalSymbol(ostream, state, localSymbol)
        if (sv >= 68) writeFieldTradingClass(ostream, state, tradingClass)
        // secIdType and secId share the gate 45, so they are written as a pair or not at all.
        if (sv >= 45) writeFieldSecIdType(ostream, state, secIdType)
        if (sv >= 45) writeFieldSecId(ostream, state, secId)
        writeFieldAction(ostream, state, action)
        writeFieldTotalQuantity(ostream, state, totalQuantity)
        writeFieldOrderType(ostream, state, orderType)
        writeFieldLmtPrice(ostream, state, lmtPrice)
        writeFieldAuxPrice(ostream, state, auxPrice)
        writeFieldTif(ostream, state, tif)
        writeFieldOcaGroup(ostream, state, ocaGroup)
        writeFieldAccount(ostream, state, account)
        writeFieldOpenClose(ostream, state, openClose)
        writeFieldOrigin(ostream, state, origin)
        writeFieldOrderRef(ostream, state, orderRef)
        writeFieldTransmit(ostream, state, transmit)
        writeFieldParentId(ostream, state, parentId)
        writeFieldBlockOrder(ostream, state, blockOrder)
        writeFieldSweepToFill(ostream, state, sweepToFill)
        writeFieldDisplaySize(ostream, state, displaySize)
        writeFieldTriggerMethod(ostream, state, triggerMethod)
        writeFieldOutsideRth(ostream, state, outsideRth)
        writeFieldHidden(ostream, state, hidden)
        // Compares exactly, and case-sensitively, with BAG. For any other secType no combo data is
        // written, and the parser stores empty lists for all three lists.
        if (m["secType"] == "BAG") writeFieldComboLegs(ostream, state, comboLegs)
        // Needs version 61 as well as BAG, while smartComboRoutingParams needs only 57. Example: a
        // BAG order at version 58 writes comboLegs and smartComboRoutingParams but not
        // orderComboLegPrices.
        if (sv >= 61 && m["secType"] == "BAG") writeFieldOrderComboLegPrices(ostream, state, orderComboLegPrices)
        if (sv >= 57 && m["secType"] == "BAG") writeFieldSmartComboRoutingParams(ostream, state, smartComboRoutingParams)
        writeFieldSkip1(ostream, state, skip1)
        writeFieldDiscretionaryAmt(ostream, state, discretionaryAmt)
        writeFieldGoodAfterTime(ostream, state, goodAfterTime)
        writeFieldGoodTillDate(ostream, state, goodTillDate)
        writeFieldFaGroup(ostream, state, faGroup)
        writeFieldFaMethod(ostream, state, faMethod)
        writeFieldFaPercentage(ostream, state, faPercentage)
        // Apart from version, this is the only field gated from above. It is sent only below 177,
        // and never when the version is unknown.
        if (sv < 177) writeFieldFfaProfile(ostream, state, ffaProfile)
        if (sv >= 103) writeFieldModelCode(ostream, state, modelCode)
        writeFieldShortSaleSlot(ostream, state, shortSaleSlot)
        writeFieldDesignatedLocation(ostream, state, designatedLocation)
        // The non-null exemptCode goes out only from version 51. Its getter is read only when the
        // gate holds, so a map parsed below 51 can still be written at a version below 51.
        if (sv >= 51) writeFieldExemptCode(ostream, state, exemptCode)
        writeFieldOcaType(ostream, state, ocaType)
        writeFieldRule80A(ostream, state, rule80A)
        writeFieldSettlingFirm(ostream, state, settlingFirm)
        writeFieldAllOrNone(ostream, state, allOrNone)
        writeFieldMinQty(ostream, state, minQty)
        writeFieldPercentOffset(ostream, state, percentOffset)
        writeFieldSkip2(ostream, state, skip2)
        writeFieldSkip3(ostream, state, skip3)
        writeFieldSkip4(ostream, state, skip4)
        writeFieldAuctionStrategy(ostream, state, auctionStrategy)
        writeFieldStartingPrice(ostream, state, startingPrice)
        writeFieldStockRefPrice(ostream, state, stockRefPrice)
        writeFieldDelta(ostream, state, delta)
        writeFieldStockRangeLower(ostream, state, stockRangeLower)
        writeFieldStockRangeUpper(ostream, state, stockRangeUpper)
        writeFieldOverridePercentageConstraints(ostream, state, overridePercentageConstraints)
        writeFieldVolatility(ostream, state, volatility)
        writeFieldVolatilityType(ostream, state, volatilityType)
        writeFieldDeltaNeutralOrderType(ostream, state, deltaNeutralOrderType)
        writeFieldDeltaNeutralAuxPrice(ostream, state, deltaNeutralAuxPrice)
        // isNullOrEmpty treats a null type and an empty type alike. Example: with an empty
        // deltaNeutralOrderType none of the eight fields go out. With a non-empty type at version
        // 60, the four gated at 58 go out and the four gated at 66 do not.
        if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralConId(ostream, state, deltaNeutralConId)
        if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralSettlingFirm(ostream, state, deltaNeutralSettlingFirm)
        if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralClearingAccount(ostream, state, deltaNeutralClearingAccount)
        if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralClearingIntent(ostream, state, deltaNeutralClearingIntent)
        // The second half of the delta-neutral block. It needs version 66 and the same non-empty
        // deltaNeutralOrderType.
        if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralOpenClose(ostream, state, deltaNeutralOpenClose)
        if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralShortSale(ostream, state, deltaNeutralShortSale)
        if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralShortSaleSlot(ostream, state, deltaNeutralShortSaleSlot)
        if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) writeFieldDeltaNeutralDesignatedLocation(ostream, state, deltaNeutralDesignatedLocation)
        // A non-null Int with no gate, so it is written for every order.
        writeFieldContinuousUpdate(ostream, state, continuousUpdate)
        writeFieldReferencePriceType(ostream, state, referencePriceType)
        writeFieldTrailStopPrice(ostream, state, trailStopPrice)
        // Sent from version 62 only. It sits between trailStopPrice and the scale fields.
        if (sv >= 62) writeFieldTrailingPercent(ostream, state, trailingPercent)
        writeFieldScaleInitLevelSize(ostream, state, scaleInitLevelSize)
        writeFieldScaleSubsLevelSize(ostream, state, scaleSubsLevelSize)
        writeFieldScalePriceIncrement(ostream, state, scalePriceIncrement)
        // The seven scale fields here need version 60 and a scalePriceIncrement that is non-null
        // and greater than XBigNum(0). Example: an increment of 0.05 at version 60 writes all
        // seven. A null, zero or negative increment writes none of them. The two level sizes and
        // the increment before them are written for every order.
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScalePriceAdjustValue(ostream, state, scalePriceAdjustValue)
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScalePriceAdjustInterval(ostream, state, scalePriceAdjustInterval)
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScaleProfitOffset(ostream, state, scaleProfitOffset)
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScaleAutoReset(ostream, state, scaleAutoReset)
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScaleInitPosition(ostream, state, scaleInitPosition)
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScaleInitFillQty(ostream, state, scaleInitFillQty)
        if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) writeFieldScaleRandomPercent(ostream, state, scaleRandomPercent)
        // scaleTable, activeStartTime and activeStopTime share the gate 69 and have no test on
        // field values.
        if (sv >= 69) writeFieldScaleTable(ostream, state, scaleTable)
        if (sv >= 69) writeFieldActiveStartTime(ostream, state, activeStartTime)
        if (sv >= 69) writeFieldActiveStopTime(ostream, state, activeStopTime)
        if (sv >= 54) writeFieldHedgeType(ostream, state, hedgeType)
        // hedgeParam follows only when hedgeType, which is itself sent from version 54, is
        // non-empty. The parser reads hedgeType first so that it can make the same choice.
        if (sv >= 54 && !(m["hedgeType"] as String?).isNullOrEmpty()) writeFieldHedgeParam(ostream, state, hedgeParam)
        if (sv >= 56) writeFieldOptOutSmartRouting(ostream, state, optOutSmartRouting)
        if (sv >= 39) writeFieldClearingAccount(ostream, state, clearingAccount)
        if (sv >= 39) writeFieldClearingIntent(ostream, state, clearingIntent)
        if (sv >= 44) writeFieldNotHeld(ostream, state, notHeld)
        // Written from version 40. The next three gates then read it back from the raw map.
        if (sv >= 40) writeFieldDeltaNeutralContract(ostream, state, deltaNeutralContract)
        // The == true test also fails for a missing key, although the version gate already covers
        // that case.
        if (sv >= 40 && m["deltaNeutralContract"] == true) writeFieldDeltaNeutralContractConId(ostream, state, deltaNeutralContractConId)
        if (sv >= 40 && m["deltaNeutralContract"] == true) writeFieldDeltaNeutralContractDelta(ostream, state, deltaNeutralContractDelta)
        if (sv >= 40 && m["deltaNeutralContract"] == true) writeFieldDeltaNeutralContractPrice(ostream, state, deltaNeutralContractPrice)
        if (sv >= 41) writeFieldAlgoStrategy(ostream, state, algoStrategy)
        // The list goes out only when algoStrategy is non-empty. Otherwise writeFieldAlgoParams is
        // not called at all, and the parser stores an empty list in its place.
        if (sv >= 41 && !(m["algoStrategy"] as String?).isNullOrEmpty()) writeFieldAlgoParams(ostream, state, algoParams)
        if (sv >= 71) writeFieldAlgoId(ostream, state, algoId)
        // Sent from version 36, the lowest threshold in this method.
        if (sv >= 36) writeFieldWhatIf(ostream, state, whatIf)
        if (sv >= 70) writeFieldOrderMiscOptions(ostream, state, orderMiscOptions)
        if (sv >= 73) writeFieldSolicited(ostream, state, solicited)
        if (sv >= 76) writeFieldRandomizeSize(ostream, state, randomizeSize)
        if (sv >= 76) writeFieldRandomizePrice(ostream, state, randomizePrice)
        // These five fields are sent only for an orderType exactly equal to PEG BENCH at version
        // 102 or above. Any other string, including one that differs only in case, skips all five.
        if (sv >= 102 && m["orderType"] == "PEG BENCH") writeFieldReferenceContractId(ostream, state, referenceContractId)
        if (sv >= 102 && m["orderType"] == "PEG BENCH") writeFieldIsPeggedChangeAmountDecrease(ostream, state, isPeggedChangeAmountDecrease)
        if (sv >= 102 && m["orderType"] == "PEG BENCH") writeFieldPeggedChangeAmount(ostream, state, peggedChangeAmount)
        if (sv >= 102 && m["orderType"] == "PEG BENCH") writeFieldReferenceChangeAmount(ostream, state, referenceChangeAmount)
        if (sv >= 102 && m["orderType"] == "PEG BENCH") writeFieldReferenceExchangeId(ostream, state, referenceExchangeId)
        // From version 102 the list is always written, even when it is empty. Only the two flags
        // after it depend on the list having elements.
        if (sv >= 102) writeFieldConditions(ostream, state, conditions)
        // The cast to List<*>? followed by orEmpty turns a missing entry into an empty list, so no
        // condition flags are written for it.
        if (sv >= 102 && (m["conditions"] as List<*>?).orEmpty().isNotEmpty()) writeFieldConditionsIgnoreRth(ostream, state, conditionsIgnoreRth)
        if (sv >= 102 && (m["conditions"] as List<*>?).orEmpty().isNotEmpty()) writeFieldConditionsCancelOrder(ostream, state, conditionsCancelOrder)
        // These seven adjusted-order fields share the gate 102 and have no test on field values.
        if (sv >= 102) writeFieldAdjustedOrderType(ostream, state, adjustedOrderType)
        if (sv >= 102) writeFieldTriggerPrice(ostream, state, triggerPrice)
        if (sv >= 102) writeFieldLmtPriceOffset(ostream, state, lmtPriceOffset)
        if (sv >= 102) writeFieldAdjustedStopPrice(ostream, state, adjustedStopPrice)
        if (sv >= 102) writeFieldAdjustedStopLimitPrice(ostream, state, adjustedStopLimitPrice)
        if (sv >= 102) writeFieldAdjustedTrailingAmount(ostream, state, adjustedTrailingAmount)
        if (sv >= 102) writeFieldAdjustableTrailingUnit(ostream, state, adjustableTrailingUnit)
        if (sv >= 105) writeFieldExtOperator(ostream, state, extOperator)
        if (sv >= 106) writeFieldSoftDollarTierName(ostream, state, softDollarTierName)
        if (sv >= 106) writeFieldSoftDollarTierValue(ostream, state, softDollarTierValue)
        // Sent from version 111 only.
        if (sv >= 111) writeFieldCashQty(ostream, state, cashQty)
        // The mifid2 decision fields need version 138, while the execution fields after them need
        // 139.
        if (sv >= 138) writeFieldMifid2DecisionMaker(ostream, state, mifid2DecisionMaker)
        if (sv >= 138) writeFieldMifid2DecisionAlgo(ostream, state, mifid2DecisionAlgo)
        if (sv >= 139) writeFieldMifid2ExecutionTrader(ostream, state, mifid2ExecutionTrader)
        if (sv >= 139) writeFieldMifid2ExecutionAlgo(ostream, state, mifid2ExecutionAlgo)
        // The run of single-threshold fields continues from here with 141, 145, 148, 151, 158,
        // 160, 162, 166 and 169, each test independent of the others.
        if (sv >= 141) writeFieldDontUseAutoPriceForHedge(ostream, state, dontUseAutoPriceForHedge)
        if (sv >= 145) writeFieldIsOmsContainer(ostream, state, isOmsContainer)
        if (sv >= 148) writeFieldDiscretionaryUpToLimitPrice(ostream, state, discretionaryUpToLimitPrice)
        if (sv >= 151) writeFieldUsePriceMgmtAlgo(ostream, state, usePriceMgmtAlgo)
        if (sv >= 158) writeFieldDuration(ostream, state, duration)
        if (sv >= 160) writeFieldPostToAts(ostream, state, postToAts)
        if (sv >= 162) writeFieldAutoCancelParent(ostream, state, autoCancelParent)
        if (sv >= 166) writeFieldAdvancedErrorOverride(ostream, state, advancedErrorOverride)
        if (sv >= 169) writeFieldManualOrderTime(ostream, state, manualOrderTime)
        // Sent only when exchange equals one specific literal at version 170 or above. The
        // comparison is exact.
        if (sv >= 170 && m["exchange"] == "IBKRATS") writeFieldMinTradeQty(ostream, state, minTradeQty)
        // minCompeteSize and competeAgainstBestOffset go out together, and only for PEG BEST at
        // version 170 or above.
        if (sv >= 170 && m["orderType"] == "PEG BEST") writeFieldMinCompeteSize(ostream, state, minCompeteSize)
        if (sv >= 170 && m["orderType"] == "PEG BEST") writeFieldCompeteAgainstBestOffset(ostream, state, competeAgainstBestOffset)
        // The mid offsets travel for PEG MID, or for PEG BEST whose competeAgainstBestOffset
        // equals COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID. Example at version 170: a PEG BEST order
        // with any other offset sends only minCompeteSize and competeAgainstBestOffset, while with
        // the constant it also sends both mid offsets. competeAgainstBestOffset must come before
        // these fields so that the reader can decide.
        if (sv >= 170 && (m["orderType"] == "PEG MID" || (m["orderType"] == "PEG BEST" && m["competeAgainstBestOffset"] == COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID))) writeFieldMidOffsetAtWhole(ostream, state, midOffsetAtWhole)
        if (sv >= 170 && (m["orderType"] == "PEG MID" || (m["orderType"] == "PEG BEST" && m["competeAgainstBestOffset"] == COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID))) writeFieldMidOffsetAtHalf(ostream, state, midOffsetAtHalf)
        // The last field of the message, sent from version 183.
        if (sv >= 183) writeFieldCustomerAccount(ostream, state, customerAccount)
    }

    /**
     * The default hooks ignore state. An override can use state to change the encoding per version
     * without touching the field order in writeParameter.
     */
    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * The nullable value is passed straight to writeInt, and how null is encoded is left to the
     * stream.
     */
    open suspend fun writeFieldConId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldSymbol(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSecType(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldLastTradeDateOrContractMonth(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Decimals go through writeDecimal, the counterpart of the readDecimal calls in the parser.
     */
    open suspend fun writeFieldStrike(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    /**
     * Converts Right with toTwsApi. A null right stays null.
     */
    open suspend fun writeFieldRight(ostream: TwsOutputStream, state: TwsCommunicationState, value: Right?) {
        ostream.writeString(value?.toTwsApi())
    }

    open suspend fun writeFieldMultiplier(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldExchange(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldPrimaryExchange(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldCurrency(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldLocalSymbol(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldTradingClass(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSecIdType(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSecId(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldAction(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldTotalQuantity(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldOrderType(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldLmtPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAuxPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldTif(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldOcaGroup(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldOpenClose(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * The nullable origin is passed to writeInt unchanged.
     */
    open suspend fun writeFieldOrigin(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldOrderRef(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldTransmit(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldParentId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldBlockOrder(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldSweepToFill(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldDisplaySize(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldTriggerMethod(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldOutsideRth(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldHidden(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    /**
     * There is no default coding for combo legs. The layout chosen here must match
     * readFieldComboLegs, and the hook is called only for BAG orders.
     */
    abstract suspend fun writeFieldComboLegs(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataComboLegs>)

    /**
     * Called only for BAG orders at version 61 or above. It must mirror
     * readFieldOrderComboLegPrices.
     */
    abstract suspend fun writeFieldOrderComboLegPrices(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataOrderComboLegPrices>)

    /**
     * Called only for BAG orders at version 57 or above. It must mirror
     * readFieldSmartComboRoutingParams.
     */
    abstract suspend fun writeFieldSmartComboRoutingParams(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataSmartComboRoutingParams>)

    open suspend fun writeFieldSkip1(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDiscretionaryAmt(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldGoodAfterTime(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldGoodTillDate(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldFaGroup(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldFaMethod(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldFaPercentage(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Called only when the version is below 177, and never when the version is unknown.
     */
    open suspend fun writeFieldFfaProfile(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldModelCode(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldShortSaleSlot(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldDesignatedLocation(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Takes a non-null Int and is called only from version 51.
     */
    open suspend fun writeFieldExemptCode(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldOcaType(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldRule80A(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSettlingFirm(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldAllOrNone(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    /**
     * The nullable minQty is passed through as is, in the same way as origin.
     */
    open suspend fun writeFieldMinQty(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldPercentOffset(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldSkip2(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldSkip3(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldSkip4(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAuctionStrategy(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldStartingPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldStockRefPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldDelta(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldStockRangeLower(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldStockRangeUpper(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldOverridePercentageConstraints(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldVolatility(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldVolatilityType(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldDeltaNeutralOrderType(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDeltaNeutralAuxPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldDeltaNeutralConId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldDeltaNeutralSettlingFirm(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDeltaNeutralClearingAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDeltaNeutralClearingIntent(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDeltaNeutralOpenClose(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * The nullable Boolean is passed to writeBoolean, matching the nullable readBoolean used on
     * the read side.
     */
    open suspend fun writeFieldDeltaNeutralShortSale(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean?) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldDeltaNeutralShortSaleSlot(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldDeltaNeutralDesignatedLocation(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldContinuousUpdate(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldReferencePriceType(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldTrailStopPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldTrailingPercent(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldScaleInitLevelSize(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldScaleSubsLevelSize(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldScalePriceIncrement(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldScalePriceAdjustValue(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldScalePriceAdjustInterval(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldScaleProfitOffset(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    /**
     * The nullable flag is passed through, and the hook is reached only when scalePriceIncrement
     * is positive at version 60 or above.
     */
    open suspend fun writeFieldScaleAutoReset(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean?) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldScaleInitPosition(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldScaleInitFillQty(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldScaleRandomPercent(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean?) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldScaleTable(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldActiveStartTime(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldActiveStopTime(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldHedgeType(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldHedgeParam(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldOptOutSmartRouting(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldClearingAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldClearingIntent(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldNotHeld(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldDeltaNeutralContract(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldDeltaNeutralContractConId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldDeltaNeutralContractDelta(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldDeltaNeutralContractPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAlgoStrategy(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Called only when algoStrategy is non-empty, from version 41. It must write exactly what
     * readFieldAlgoParams reads.
     */
    abstract suspend fun writeFieldAlgoParams(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataAlgoParams>)

    open suspend fun writeFieldAlgoId(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldWhatIf(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldOrderMiscOptions(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSolicited(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldRandomizeSize(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldRandomizePrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldReferenceContractId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldIsPeggedChangeAmountDecrease(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean?) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldPeggedChangeAmount(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldReferenceChangeAmount(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldReferenceExchangeId(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Called at every version from 102, even for an empty list. It must match readFieldConditions,
     * because the flags that follow depend on the list being non-empty.
     */
    abstract suspend fun writeFieldConditions(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataConditions>)

    open suspend fun writeFieldConditionsIgnoreRth(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean?) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldConditionsCancelOrder(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean?) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldAdjustedOrderType(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldTriggerPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldLmtPriceOffset(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAdjustedStopPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAdjustedStopLimitPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAdjustedTrailingAmount(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldAdjustableTrailingUnit(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldExtOperator(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSoftDollarTierName(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldSoftDollarTierValue(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldCashQty(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    open suspend fun writeFieldMifid2DecisionMaker(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMifid2DecisionAlgo(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMifid2ExecutionTrader(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMifid2ExecutionAlgo(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDontUseAutoPriceForHedge(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldIsOmsContainer(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldDiscretionaryUpToLimitPrice(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldUsePriceMgmtAlgo(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldDuration(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldPostToAts(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldAutoCancelParent(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldAdvancedErrorOverride(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldManualOrderTime(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMinTradeQty(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMinCompeteSize(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldCompeteAgainstBestOffset(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMidOffsetAtWhole(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldMidOffsetAtHalf(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * The last write hook, called only from version 183.
     */
    open suspend fun writeFieldCustomerAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Prints in map order, which for a parsed request is wire order. Fields that were skipped are
     * absent, while the five list fields appear even when they are empty.
     */
    override fun toString(): String = "placeOrderRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    /**
     * One element of algoParams: a tag/value pair with both parts nullable. Its encoding is left
     * to the abstract hooks.
     */
    data class DataAlgoParams(val tag: String?, val value: String?)

    /**
     * One combo leg of a BAG order, with eight nullable fields. The order in which they appear on
     * the wire is decided by the combo-leg hooks.
     */
    data class DataComboLegs(val conId: Int?, val ratio: Int?, val action: String?, val exchange: String?, val openClose: String?, val shortSaleSlot: Int?, val designatedLocation: String?, val exemptCode: Int?)

    /**
     * One order condition, with all nine fields nullable. How it is laid out on the wire is left
     * to the condition hooks.
     */
    data class DataConditions(val type: Int?, val conjunctionConnection: String?, val isMore: Boolean?, val value: String?, val conId: Int?, val exchange: String?, val triggerMethod: Int?, val secType: String?, val symbol: String?)

    /**
     * One per-leg price of orderComboLegPrices.
     */
    data class DataOrderComboLegPrices(val price: XBigNum?)

    /**
     * A tag/value pair of smartComboRoutingParams.
     */
    data class DataSmartComboRoutingParams(val tag: String?, val value: String?)

    /**
     * Parser side of message id 3. A subclass must implement the five list readers.
     */
    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 3

        /**
         * Reads the fields in the same order and with the same tests as writeParameter. Because
         * the gates on field values look at m, each controlling field is stored before the fields
         * it governs.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): PlaceOrderRequest {
            // Derived the same way as in the writer, so with no known version every sv >= N gate
            // passes.
            val sv = state.apiVersion ?: Int.MAX_VALUE
            // A linked map keeps insertion order, so toString prints the fields in wire order.
            val m = linkedMapOf<String, Any?>()
            // Example: at version 144 version is read and stored, while at 145 the key is never
            // created.
            if (sv < 145) m["version"] = readFieldVersion(istream)
            m["requestId"] = readFieldRequestId(istream)
            if (sv >= 46) m["conId"] = readFieldConId(istream)
            m["symbol"] = readFieldSymbol(istream)
            m["secType"] = readFieldSecType(istream)
            m["lastTradeDateOrContractMonth"] = readFieldLastTradeDateOrContractMonth(istream)
            m["strike"] = readFieldStrike(istream)
            m["right"] = readFieldRight(istream)
            m["multiplier"] = readFieldMultiplier(istream)
            m["exchange"] = readFieldExchange(istream)
            m["primaryExchange"] = readFieldPrimaryExchange(istream)
            m["currency"] = readFieldCurrency(istream)
            m["localSymbol"] = readFieldLocalSymbol(istream)
            if (sv >= 68) m["tradingClass"] = readFieldTradingClass(istream)
            if (sv >= 45) m["secIdType"] = readFieldSecIdType(istream)
            if (sv >= 45) m["secId"] = readFieldSecId(istream)
            m["action"] = readFieldAction(istream)
            m["totalQuantity"] = readFieldTotalQuantity(istream)
            m["orderType"] = readFieldOrderType(istream)
            m["lmtPrice"] = readFieldLmtPrice(istream)
            m["auxPrice"] = readFieldAuxPrice(istream)
            m["tif"] = readFieldTif(istream)
            m["ocaGroup"] = readFieldOcaGroup(istream)
            m["account"] = readFieldAccount(istream)
            m["openClose"] = readFieldOpenClose(istream)
            m["origin"] = readFieldOrigin(istream)
            m["orderRef"] = readFieldOrderRef(istream)
            m["transmit"] = readFieldTransmit(istream)
            m["parentId"] = readFieldParentId(istream)
            m["blockOrder"] = readFieldBlockOrder(istream)
            m["sweepToFill"] = readFieldSweepToFill(istream)
            m["displaySize"] = readFieldDisplaySize(istream)
            m["triggerMethod"] = readFieldTriggerMethod(istream)
            m["outsideRth"] = readFieldOutsideRth(istream)
            m["hidden"] = readFieldHidden(istream)
            // The else branch stores an empty list, so the unchecked cast in the comboLegs getter
            // always finds a list.
            if (m["secType"] == "BAG") m["comboLegs"] = readFieldComboLegs(istream) else m["comboLegs"] = emptyList<DataComboLegs>()
            // As with comboLegs, the skip path stores an empty list, here for versions below 61 or
            // any secType other than BAG.
            if (sv >= 61 && m["secType"] == "BAG") m["orderComboLegPrices"] = readFieldOrderComboLegPrices(istream) else m["orderComboLegPrices"] = emptyList<DataOrderComboLegPrices>()
            if (sv >= 57 && m["secType"] == "BAG") m["smartComboRoutingParams"] = readFieldSmartComboRoutingParams(istream) else m["smartComboRoutingParams"] = emptyList<DataSmartComboRoutingParams>()
            m["skip1"] = readFieldSkip1(istream)
            m["discretionaryAmt"] = readFieldDiscretionaryAmt(istream)
            m["goodAfterTime"] = readFieldGoodAfterTime(istream)
            m["goodTillDate"] = readFieldGoodTillDate(istream)
            m["faGroup"] = readFieldFaGroup(istream)
            m["faMethod"] = readFieldFaMethod(istream)
            m["faPercentage"] = readFieldFaPercentage(istream)
            // Read only below version 177, so maps parsed at or above it have no ffaProfile key.
            if (sv < 177) m["ffaProfile"] = readFieldFfaProfile(istream)
            if (sv >= 103) m["modelCode"] = readFieldModelCode(istream)
            m["shortSaleSlot"] = readFieldShortSaleSlot(istream)
            m["designatedLocation"] = readFieldDesignatedLocation(istream)
            if (sv >= 51) m["exemptCode"] = readFieldExemptCode(istream)
            m["ocaType"] = readFieldOcaType(istream)
            m["rule80A"] = readFieldRule80A(istream)
            m["settlingFirm"] = readFieldSettlingFirm(istream)
            m["allOrNone"] = readFieldAllOrNone(istream)
            m["minQty"] = readFieldMinQty(istream)
            m["percentOffset"] = readFieldPercentOffset(istream)
            m["skip2"] = readFieldSkip2(istream)
            m["skip3"] = readFieldSkip3(istream)
            m["skip4"] = readFieldSkip4(istream)
            m["auctionStrategy"] = readFieldAuctionStrategy(istream)
            m["startingPrice"] = readFieldStartingPrice(istream)
            m["stockRefPrice"] = readFieldStockRefPrice(istream)
            m["delta"] = readFieldDelta(istream)
            m["stockRangeLower"] = readFieldStockRangeLower(istream)
            m["stockRangeUpper"] = readFieldStockRangeUpper(istream)
            m["overridePercentageConstraints"] = readFieldOverridePercentageConstraints(istream)
            m["volatility"] = readFieldVolatility(istream)
            m["volatilityType"] = readFieldVolatilityType(istream)
            m["deltaNeutralOrderType"] = readFieldDeltaNeutralOrderType(istream)
            m["deltaNeutralAuxPrice"] = readFieldDeltaNeutralAuxPrice(istream)
            // The test reads deltaNeutralOrderType from m, where it was stored two steps earlier.
            // Had it not been stored yet, the gate would see null and skip the field.
            if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralConId"] = readFieldDeltaNeutralConId(istream)
            if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralSettlingFirm"] = readFieldDeltaNeutralSettlingFirm(istream)
            if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralClearingAccount"] = readFieldDeltaNeutralClearingAccount(istream)
            if (sv >= 58 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralClearingIntent"] = readFieldDeltaNeutralClearingIntent(istream)
            if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralOpenClose"] = readFieldDeltaNeutralOpenClose(istream)
            if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralShortSale"] = readFieldDeltaNeutralShortSale(istream)
            if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralShortSaleSlot"] = readFieldDeltaNeutralShortSaleSlot(istream)
            if (sv >= 66 && !(m["deltaNeutralOrderType"] as String?).isNullOrEmpty()) m["deltaNeutralDesignatedLocation"] = readFieldDeltaNeutralDesignatedLocation(istream)
            m["continuousUpdate"] = readFieldContinuousUpdate(istream)
            m["referencePriceType"] = readFieldReferencePriceType(istream)
            m["trailStopPrice"] = readFieldTrailStopPrice(istream)
            if (sv >= 62) m["trailingPercent"] = readFieldTrailingPercent(istream)
            m["scaleInitLevelSize"] = readFieldScaleInitLevelSize(istream)
            m["scaleSubsLevelSize"] = readFieldScaleSubsLevelSize(istream)
            m["scalePriceIncrement"] = readFieldScalePriceIncrement(istream)
            // The increment stored just above decides. A null, zero or negative increment skips
            // all seven reads.
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scalePriceAdjustValue"] = readFieldScalePriceAdjustValue(istream)
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scalePriceAdjustInterval"] = readFieldScalePriceAdjustInterval(istream)
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scaleProfitOffset"] = readFieldScaleProfitOffset(istream)
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scaleAutoReset"] = readFieldScaleAutoReset(istream)
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scaleInitPosition"] = readFieldScaleInitPosition(istream)
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scaleInitFillQty"] = readFieldScaleInitFillQty(istream)
            if (sv >= 60 && (m["scalePriceIncrement"] as XBigNum?).let { it != null && it > XBigNum(0) }) m["scaleRandomPercent"] = readFieldScaleRandomPercent(istream)
            if (sv >= 69) m["scaleTable"] = readFieldScaleTable(istream)
            if (sv >= 69) m["activeStartTime"] = readFieldActiveStartTime(istream)
            if (sv >= 69) m["activeStopTime"] = readFieldActiveStopTime(istream)
            if (sv >= 54) m["hedgeType"] = readFieldHedgeType(istream)
            // hedgeType was stored just before, under the gate 54. Below 54 it is absent and reads
            // as null, and the version test fails as well.
            if (sv >= 54 && !(m["hedgeType"] as String?).isNullOrEmpty()) m["hedgeParam"] = readFieldHedgeParam(istream)
            if (sv >= 56) m["optOutSmartRouting"] = readFieldOptOutSmartRouting(istream)
            if (sv >= 39) m["clearingAccount"] = readFieldClearingAccount(istream)
            if (sv >= 39) m["clearingIntent"] = readFieldClearingIntent(istream)
            if (sv >= 44) m["notHeld"] = readFieldNotHeld(istream)
            if (sv >= 40) m["deltaNeutralContract"] = readFieldDeltaNeutralContract(istream)
            // m["deltaNeutralContract"] holds the Boolean from readBooleanNotNull, so == true
            // matches only when that value is true.
            if (sv >= 40 && m["deltaNeutralContract"] == true) m["deltaNeutralContractConId"] = readFieldDeltaNeutralContractConId(istream)
            if (sv >= 40 && m["deltaNeutralContract"] == true) m["deltaNeutralContractDelta"] = readFieldDeltaNeutralContractDelta(istream)
            if (sv >= 40 && m["deltaNeutralContract"] == true) m["deltaNeutralContractPrice"] = readFieldDeltaNeutralContractPrice(istream)
            if (sv >= 41) m["algoStrategy"] = readFieldAlgoStrategy(istream)
            // Unlike most skipped fields, algoParams receives an empty list when it is skipped, so
            // its getter never meets a missing key.
            if (sv >= 41 && !(m["algoStrategy"] as String?).isNullOrEmpty()) m["algoParams"] = readFieldAlgoParams(istream) else m["algoParams"] = emptyList<DataAlgoParams>()
            if (sv >= 71) m["algoId"] = readFieldAlgoId(istream)
            if (sv >= 36) m["whatIf"] = readFieldWhatIf(istream)
            if (sv >= 70) m["orderMiscOptions"] = readFieldOrderMiscOptions(istream)
            if (sv >= 73) m["solicited"] = readFieldSolicited(istream)
            if (sv >= 76) m["randomizeSize"] = readFieldRandomizeSize(istream)
            if (sv >= 76) m["randomizePrice"] = readFieldRandomizePrice(istream)
            if (sv >= 102 && m["orderType"] == "PEG BENCH") m["referenceContractId"] = readFieldReferenceContractId(istream)
            if (sv >= 102 && m["orderType"] == "PEG BENCH") m["isPeggedChangeAmountDecrease"] = readFieldIsPeggedChangeAmountDecrease(istream)
            if (sv >= 102 && m["orderType"] == "PEG BENCH") m["peggedChangeAmount"] = readFieldPeggedChangeAmount(istream)
            if (sv >= 102 && m["orderType"] == "PEG BENCH") m["referenceChangeAmount"] = readFieldReferenceChangeAmount(istream)
            if (sv >= 102 && m["orderType"] == "PEG BENCH") m["referenceExchangeId"] = readFieldReferenceExchangeId(istream)
            // Below version 102 an empty list is stored in its place, so the conditions getter
            // still finds a list.
            if (sv >= 102) m["conditions"] = readFieldConditions(istream) else m["conditions"] = emptyList<DataConditions>()
            // Tests the list stored just before. An empty list read from the stream also skips
            // both flags.
            if (sv >= 102 && (m["conditions"] as List<*>?).orEmpty().isNotEmpty()) m["conditionsIgnoreRth"] = readFieldConditionsIgnoreRth(istream)
            if (sv >= 102 && (m["conditions"] as List<*>?).orEmpty().isNotEmpty()) m["conditionsCancelOrder"] = readFieldConditionsCancelOrder(istream)
            if (sv >= 102) m["adjustedOrderType"] = readFieldAdjustedOrderType(istream)
            if (sv >= 102) m["triggerPrice"] = readFieldTriggerPrice(istream)
            if (sv >= 102) m["lmtPriceOffset"] = readFieldLmtPriceOffset(istream)
            if (sv >= 102) m["adjustedStopPrice"] = readFieldAdjustedStopPrice(istream)
            if (sv >= 102) m["adjustedStopLimitPrice"] = readFieldAdjustedStopLimitPrice(istream)
            if (sv >= 102) m["adjustedTrailingAmount"] = readFieldAdjustedTrailingAmount(istream)
            if (sv >= 102) m["adjustableTrailingUnit"] = readFieldAdjustableTrailingUnit(istream)
            if (sv >= 105) m["extOperator"] = readFieldExtOperator(istream)
            if (sv >= 106) m["softDollarTierName"] = readFieldSoftDollarTierName(istream)
            if (sv >= 106) m["softDollarTierValue"] = readFieldSoftDollarTierValue(istream)
            if (sv >= 111) m["cashQty"] = readFieldCashQty(istream)
            if (sv >= 138) m["mifid2DecisionMaker"] = readFieldMifid2DecisionMaker(istream)
            if (sv >= 138) m["mifid2DecisionAlgo"] = readFieldMifid2DecisionAlgo(istream)
            if (sv >= 139) m["mifid2ExecutionTrader"] = readFieldMifid2ExecutionTrader(istream)
            if (sv >= 139) m["mifid2ExecutionAlgo"] = readFieldMifid2ExecutionAlgo(istream)
            if (sv >= 141) m["dontUseAutoPriceForHedge"] = readFieldDontUseAutoPriceForHedge(istream)
            if (sv >= 145) m["isOmsContainer"] = readFieldIsOmsContainer(istream)
            if (sv >= 148) m["discretionaryUpToLimitPrice"] = readFieldDiscretionaryUpToLimitPrice(istream)
            if (sv >= 151) m["usePriceMgmtAlgo"] = readFieldUsePriceMgmtAlgo(istream)
            if (sv >= 158) m["duration"] = readFieldDuration(istream)
            if (sv >= 160) m["postToAts"] = readFieldPostToAts(istream)
            if (sv >= 162) m["autoCancelParent"] = readFieldAutoCancelParent(istream)
            if (sv >= 166) m["advancedErrorOverride"] = readFieldAdvancedErrorOverride(istream)
            if (sv >= 169) m["manualOrderTime"] = readFieldManualOrderTime(istream)
            // The stored exchange is compared exactly with a single literal.
            if (sv >= 170 && m["exchange"] == "IBKRATS") m["minTradeQty"] = readFieldMinTradeQty(istream)
            if (sv >= 170 && m["orderType"] == "PEG BEST") m["minCompeteSize"] = readFieldMinCompeteSize(istream)
            if (sv >= 170 && m["orderType"] == "PEG BEST") m["competeAgainstBestOffset"] = readFieldCompeteAgainstBestOffset(istream)
            // competeAgainstBestOffset was stored only for PEG BEST. For PEG MID the first test
            // already passes, and for any other type both tests fail.
            if (sv >= 170 && (m["orderType"] == "PEG MID" || (m["orderType"] == "PEG BEST" && m["competeAgainstBestOffset"] == COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID))) m["midOffsetAtWhole"] = readFieldMidOffsetAtWhole(istream)
            if (sv >= 170 && (m["orderType"] == "PEG MID" || (m["orderType"] == "PEG BEST" && m["competeAgainstBestOffset"] == COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID))) m["midOffsetAtHalf"] = readFieldMidOffsetAtHalf(istream)
            if (sv >= 183) m["customerAccount"] = readFieldCustomerAccount(istream)
            // Hands the filled map to PlaceOrderRequest. Fields that were skipped have no entry in
            // it.
            return PlaceOrderRequest(m)
        }

        /**
         * Non-null reads are used for the fields whose getters cast to non-null types.
         */
        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

        /**
         * readInt returns Int?, matching the nullable conId getter.
         */
        open suspend fun readFieldConId(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldSymbol(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSecType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldLastTradeDateOrContractMonth(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldStrike(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        /**
         * fromTwsApi maps the raw string back to Right, the reverse of toTwsApi in
         * writeFieldRight.
         */
        open suspend fun readFieldRight(istream: TwsInputStream): Right? =
            Right.fromTwsApi(istream.readString())

        open suspend fun readFieldMultiplier(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldExchange(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldPrimaryExchange(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldCurrency(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldLocalSymbol(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldTradingClass(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSecIdType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSecId(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldAction(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldTotalQuantity(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldOrderType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldLmtPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAuxPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldTif(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldOcaGroup(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldAccount(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldOpenClose(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldOrigin(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldOrderRef(istream: TwsInputStream): String? = istream.readString()

        /**
         * readBooleanNotNull serves the non-null Boolean fields, matching writeBoolean with a
         * non-null argument.
         */
        open suspend fun readFieldTransmit(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldParentId(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldBlockOrder(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldSweepToFill(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldDisplaySize(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldTriggerMethod(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldOutsideRth(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldHidden(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        /**
         * Called only when secType was read as BAG, and it must consume exactly what
         * writeFieldComboLegs writes.
         */
        abstract suspend fun readFieldComboLegs(istream: TwsInputStream): List<DataComboLegs>

        abstract suspend fun readFieldOrderComboLegPrices(istream: TwsInputStream): List<DataOrderComboLegPrices>

        abstract suspend fun readFieldSmartComboRoutingParams(istream: TwsInputStream): List<DataSmartComboRoutingParams>

        open suspend fun readFieldSkip1(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDiscretionaryAmt(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldGoodAfterTime(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldGoodTillDate(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldFaGroup(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldFaMethod(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldFaPercentage(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldFfaProfile(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldModelCode(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldShortSaleSlot(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldDesignatedLocation(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldExemptCode(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldOcaType(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldRule80A(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSettlingFirm(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldAllOrNone(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldMinQty(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldPercentOffset(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldSkip2(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldSkip3(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldSkip4(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAuctionStrategy(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldStartingPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldStockRefPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldDelta(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldStockRangeLower(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldStockRangeUpper(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldOverridePercentageConstraints(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldVolatility(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldVolatilityType(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldDeltaNeutralOrderType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDeltaNeutralAuxPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldDeltaNeutralConId(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldDeltaNeutralSettlingFirm(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDeltaNeutralClearingAccount(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDeltaNeutralClearingIntent(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDeltaNeutralOpenClose(istream: TwsInputStream): String? = istream.readString()

        /**
         * readBoolean returns Boolean?, matching the nullable getter and
         * writeFieldDeltaNeutralShortSale.
         */
        open suspend fun readFieldDeltaNeutralShortSale(istream: TwsInputStream): Boolean? = istream.readBoolean()

        open suspend fun readFieldDeltaNeutralShortSaleSlot(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldDeltaNeutralDesignatedLocation(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldContinuousUpdate(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldReferencePriceType(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldTrailStopPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldTrailingPercent(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldScaleInitLevelSize(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldScaleSubsLevelSize(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldScalePriceIncrement(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldScalePriceAdjustValue(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldScalePriceAdjustInterval(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldScaleProfitOffset(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldScaleAutoReset(istream: TwsInputStream): Boolean? = istream.readBoolean()

        open suspend fun readFieldScaleInitPosition(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldScaleInitFillQty(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldScaleRandomPercent(istream: TwsInputStream): Boolean? = istream.readBoolean()

        open suspend fun readFieldScaleTable(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldActiveStartTime(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldActiveStopTime(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldHedgeType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldHedgeParam(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldOptOutSmartRouting(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldClearingAccount(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldClearingIntent(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldNotHeld(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldDeltaNeutralContract(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldDeltaNeutralContractConId(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldDeltaNeutralContractDelta(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldDeltaNeutralContractPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAlgoStrategy(istream: TwsInputStream): String? = istream.readString()

        /**
         * Called only for a non-empty algoStrategy at version 41 or above.
         */
        abstract suspend fun readFieldAlgoParams(istream: TwsInputStream): List<DataAlgoParams>

        open suspend fun readFieldAlgoId(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldWhatIf(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldOrderMiscOptions(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSolicited(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldRandomizeSize(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldRandomizePrice(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldReferenceContractId(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldIsPeggedChangeAmountDecrease(istream: TwsInputStream): Boolean? = istream.readBoolean()

        open suspend fun readFieldPeggedChangeAmount(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldReferenceChangeAmount(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldReferenceExchangeId(istream: TwsInputStream): String? = istream.readString()

        /**
         * Called at every version from 102. The two condition flags are read after it only if the
         * returned list has elements.
         */
        abstract suspend fun readFieldConditions(istream: TwsInputStream): List<DataConditions>

        open suspend fun readFieldConditionsIgnoreRth(istream: TwsInputStream): Boolean? = istream.readBoolean()

        open suspend fun readFieldConditionsCancelOrder(istream: TwsInputStream): Boolean? = istream.readBoolean()

        open suspend fun readFieldAdjustedOrderType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldTriggerPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldLmtPriceOffset(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAdjustedStopPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAdjustedStopLimitPrice(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAdjustedTrailingAmount(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldAdjustableTrailingUnit(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldExtOperator(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSoftDollarTierName(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSoftDollarTierValue(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldCashQty(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        open suspend fun readFieldMifid2DecisionMaker(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMifid2DecisionAlgo(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMifid2ExecutionTrader(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMifid2ExecutionAlgo(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDontUseAutoPriceForHedge(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldIsOmsContainer(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldDiscretionaryUpToLimitPrice(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldUsePriceMgmtAlgo(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldDuration(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldPostToAts(istream: TwsInputStream): Int? = istream.readInt()

        open suspend fun readFieldAutoCancelParent(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        open suspend fun readFieldAdvancedErrorOverride(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldManualOrderTime(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMinTradeQty(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMinCompeteSize(istream: TwsInputStream): String? = istream.readString()

        /**
         * The string returned here is compared with COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID to
         * decide whether the mid offsets follow.
         */
        open suspend fun readFieldCompeteAgainstBestOffset(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMidOffsetAtWhole(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldMidOffsetAtHalf(istream: TwsInputStream): String? = istream.readString()

        /**
         * The last read, made only from version 183.
         */
        open suspend fun readFieldCustomerAccount(istream: TwsInputStream): String? = istream.readString()

    }

    /**
     * The writer and the parser both compare competeAgainstBestOffset with this one constant,
     * using exact string equality, so both sides make the same choice.
     */
    companion object {
        /** competeAgainstBestOffset that makes a PEG BEST order also carry the mid offsets. */
        const val COMPETE_AGAINST_BEST_OFFSET_UP_TO_MID = "Infinity"
    }
}
