/*
 * Decodes and re-encodes an open-order message into a single map of TWS-named fields.
 * Parser.parseParameter reads an optional message version, rejects old ones, and fills the map
 * through the companion fields(sv) sequence. writeParameter replays the same sequence through
 * TwsFieldCodec.write. Within that sequence, fields decoded earlier decide which later fields are
 * present: some are gated by server version, others by values already read, and list blocks
 * produce nested maps. The typed accessors and nested data classes are computed views that cast
 * map entries on each access, with entries() turning nested lists into maps.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsFieldCodec
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.fromTwsApi

/**
 * An open order (message id 5): the order id, the contract, the order's fields, the what-if margin and
 * commission figures and the newer order attributes, each only from the server version that sends it.
 * Servers before the order-container version send a message version first; versions before 34 (which
 * lacked many fields) are refused. All fields are kept in [values] under TWS's names.
 */
class OpenOrderResponse(val values: Map<String, Any?>) : TwsResponseWithRequestId {

    /**
     * Non-null cast; a map lacking orderId throws here and in requestId and toString, which all go
     * through this accessor.
     */
    val orderId: Int get() = values["orderId"] as Int
    /**
     * Responses are matched by request id, and for open orders that id is the order id.
     */
    override val requestId: Int get() = orderId

    /**
     * Builds a fresh Contract on each access from the flat top-level keys. The right text goes
     * through Right.fromTwsApi, while multiplier stays as text.
     */
    val contract: IContract
        get() = Contract(
            conId = values["conId"] as Int?,
            symbol = values["symbol"] as String?,
            secType = values["secType"] as String?,
            lastTradeDateOrContractMonth = values["lastTradeDateOrContractMonth"] as String?,
            strike = values["strike"] as XBigNum?,
            right = Right.fromTwsApi(values["right"] as String?),
            multiplier = values["multiplier"] as String?,
            exchange = values["exchange"] as String?,
            currency = values["currency"] as String?,
            localSymbol = values["localSymbol"] as String?,
            tradingClass = values["tradingClass"] as String?,
        )

    /**
     * These order accessors are nullable casts; an absent key and a decoded null both come back as
     * null.
     */
    val action: String? get() = values["action"] as String?
    val totalQuantity: XBigNum? get() = values["totalQuantity"] as XBigNum?
    val orderType: String? get() = values["orderType"] as String?
    val lmtPrice: XBigNum? get() = values["lmtPrice"] as XBigNum?
    val auxPrice: XBigNum? get() = values["auxPrice"] as XBigNum?
    val tif: String? get() = values["tif"] as String?
    val ocaGroup: String? get() = values["ocaGroup"] as String?
    val account: String? get() = values["account"] as String?
    val orderRef: String? get() = values["orderRef"] as String?
    val clientId: Int? get() = values["clientId"] as Int?
    val permId: Int get() = (values["permId"] as Long?)?.toInt() ?: 0
    /**
     * outsideRth and transmit are read with bool, so the map holds Boolean values for them.
     */
    val outsideRth: Boolean? get() = values["outsideRth"] as Boolean?
    val goodAfterTime: String? get() = values["goodAfterTime"] as String?
    val goodTillDate: String? get() = values["goodTillDate"] as String?
    val ocaType: Int? get() = values["ocaType"] as Int?
    val parentId: Int? get() = values["parentId"] as Int?
    val transmit: Boolean? get() = values["transmit"] as Boolean?
    val status: String? get() = values["status"] as String?

    val comboLegs: ComboLegs
        get() = ComboLegs(
            values["comboLegsDescrip"] as String?,
            entries("comboLegs").map {
                // Each comboLegs entry is a nested map with the keys named in the comboLegs list
                // block of fields. Leg prices come from the separate orderComboLegs list and are
                // not paired with the legs by this code.
                ComboLeg(
                    it["conId"] as Int?, it["ratio"] as Int?, it["action"] as String?, it["exchange"] as String?,
                    it["openClose"] as Int?, it["shortSaleSlot"] as Int?, it["designatedLocation"] as String?,
                    it["exemptCode"] as Int?,
                )
            },
            entries("orderComboLegs").map { it["price"] as XBigNum? },
        )

    /** The algo strategy and its parameters, or null for an order without algo. */
    val algoParams: AlgoParams?
        get() = (values["algoStrategy"] as String?)?.takeIf { it.isNotEmpty() }?.let { strategy ->
            AlgoParams(strategy, entries("algoParams").map { TagValue(it["tag"] as String?, it["value"] as String?) })
        }

    /**
     * status is shared with the status accessor. The margin figures stay as the text TWS sent,
     * while the commissions were decoded with decMax.
     */
    val whatIfInfoAndCommission: WhatIfInfoAndCommission
        get() = WhatIfInfoAndCommission(
            whatIf = values["whatIf"] as Boolean?,
            status = status,
            initMarginBefore = values["initMarginBefore"] as String?,
            maintMarginBefore = values["maintMarginBefore"] as String?,
            equityWithLoanBefore = values["equityWithLoanBefore"] as String?,
            initMarginChange = values["initMarginChange"] as String?,
            maintMarginChange = values["maintMarginChange"] as String?,
            equityWithLoanChange = values["equityWithLoanChange"] as String?,
            initMarginAfter = values["initMarginAfter"] as String?,
            maintMarginAfter = values["maintMarginAfter"] as String?,
            equityWithLoanAfter = values["equityWithLoanAfter"] as String?,
            commission = values["commission"] as XBigNum?,
            minCommission = values["minCommission"] as XBigNum?,
            maxCommission = values["maxCommission"] as XBigNum?,
            commissionCurrency = values["commissionCurrency"] as String?,
            warningText = values["warningText"] as String?,
        )

    /**
     * Nested list blocks are stored as lists of maps; a missing or null list yields an empty list,
     * so the combo and algo accessors never see null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun entries(name: String) = values[name] as List<Map<String, Any?>>? ?: emptyList()

    /**
     * Every property is nullable because the combo legs accessor uses nullable casts on each
     * nested entry.
     */
    data class ComboLeg(
        val conId: Int?,
        val ratio: Int?,
        val action: String?,
        val exchange: String?,
        val openClose: Int?,
        val shortSaleSlot: Int?,
        val designatedLocation: String?,
        val exemptCode: Int?,
    )

    /**
     * orderComboLegPrices may hold a different number of entries than comboLegs, since they come
     * from two separately counted lists.
     */
    data class ComboLegs(
        val comboLegsDescrip: String?,
        val comboLegs: List<ComboLeg>,
        val orderComboLegPrices: List<XBigNum?>,
    )

    /** One algo parameter, named as in TWS's TagValue. */
    data class TagValue(val m_tag: String?, val m_value: String?)

    /**
     * Built only when algoStrategy is non-empty; tags may still be empty if no algoParams list was
     * decoded.
     */
    data class AlgoParams(val algoStrategy: String?, val tags: List<TagValue>)

    /** Margin and commission that TWS reports for a what-if order; the margin figures come as text. */
    data class WhatIfInfoAndCommission(
        val whatIf: Boolean?,
        val status: String?,
        val initMarginBefore: String?,
        val maintMarginBefore: String?,
        val equityWithLoanBefore: String?,
        val initMarginChange: String?,
        val maintMarginChange: String?,
        val equityWithLoanChange: String?,
        val initMarginAfter: String?,
        val maintMarginAfter: String?,
        val equityWithLoanAfter: String?,
        val commission: XBigNum?,
        val minCommission: XBigNum?,
        val maxCommission: XBigNum?,
        val commissionCurrency: String?,
        val warningText: String?,
    )

    override val messageId: Int get() = Parser.messageId

    /**
     * Writes the message version only below the order-container version, matching the parser's
     * branch so the same apiVersion yields a round-trippable layout.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        val sv = state.apiVersion!!
        if (sv < TwsApiVersion.MIN_SERVER_VER_ORDER_CONTAINER.number) ostream.writeInt(VERSION)
        TwsFieldCodec.write(ostream, values) { fields(sv) }
    }

    /**
     * Shows only a handful of identifying fields rather than the whole map.
     */
    override fun toString(): String =
        "openOrder(orderId = $orderId, symbol = ${values["symbol"]}, secType = ${values["secType"]}, action = $action, totalQuantity = $totalQuantity, orderType = $orderType, lmtPrice = $lmtPrice, status = $status)"

    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 5

        /**
         * At or above the order-container version, no version field exists and the server version
         * itself is compared with VERSION. countOfBytes is not used.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): OpenOrderResponse {
            val sv = state.apiVersion!!
            val version = if (sv < TwsApiVersion.MIN_SERVER_VER_ORDER_CONTAINER.number) istream.readIntNotNull() else sv
            // Example: a pre-container server sending message version 33 fails here with an
            // IllegalArgumentException, before any field is read.
            require(version >= VERSION) { "Open orders vor Version $VERSION werden nicht unterstützt" }
            return OpenOrderResponse(TwsFieldCodec.read(istream) { fields(sv) })
        }
    }

    private companion object {
        /** The message version from which every order field is sent. */
        const val VERSION = 34

        /**
         * Tests a value already in the codec's map, so it can only gate on a field handled earlier
         * in fields, as every call below does.
         */
        fun TwsFieldCodec.notEmpty(name: String) = !(values[name] as String?).isNullOrEmpty()

        /** The fields in the order of TWS's open order message. */
        suspend fun TwsFieldCodec.fields(sv: Int) {
            // The call order is the wire order for both reading and writing; inserting or moving a
            // call shifts every field after it.
            int("orderId")
            // contract
            int("conId"); str("symbol"); str("secType"); str("lastTradeDateOrContractMonth"); dec("strike")
            // right and multiplier are kept as text; the contract accessor converts right and
            // leaves multiplier as is.
            str("right"); str("multiplier"); str("exchange"); str("currency"); str("localSymbol"); str("tradingClass")
            // order
            str("action"); dec("totalQuantity"); str("orderType"); decMax("lmtPrice"); decMax("auxPrice")
            str("tif"); str("ocaGroup"); str("account"); str("openClose"); int("origin"); str("orderRef")
            int("clientId"); long("permId"); bool("outsideRth"); bool("hidden"); dec("discretionaryAmt")
            str("goodAfterTime"); str("sharesAllocation")
            str("faGroup"); str("faMethod"); str("faPercentage")
            // faProfile is sent only below the desupport version, while modelCode is sent from
            // models support on; a server can fall inside both ranges and send both.
            if (sv < TwsApiVersion.MIN_SERVER_VER_FA_PROFILE_DESUPPORT.number) str("faProfile")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_MODELS_SUPPORT.number) str("modelCode")
            str("goodTillDate"); str("rule80A"); decMax("percentOffset"); str("settlingFirm")
            int("shortSaleSlot"); str("designatedLocation"); int("exemptCode")
            int("auctionStrategy"); decMax("startingPrice"); decMax("stockRefPrice"); decMax("delta")
            decMax("stockRangeLower"); decMax("stockRangeUpper"); intMax("displaySize")
            bool("blockOrder"); bool("sweepToFill"); bool("allOrNone"); intMax("minQty"); int("ocaType")
            bool("eTradeOnly"); bool("firmQuoteOnly"); decMax("nbboPriceCap")
            int("parentId"); int("triggerMethod")
            // volatility orders
            decMax("volatility"); int("volatilityType"); str("deltaNeutralOrderType"); decMax("deltaNeutralAuxPrice")
            // When deltaNeutralOrderType is null or empty, these eight fields are absent from the
            // wire and from the map.
            if (notEmpty("deltaNeutralOrderType")) {
                int("deltaNeutralConId"); str("deltaNeutralSettlingFirm"); str("deltaNeutralClearingAccount")
                str("deltaNeutralClearingIntent"); str("deltaNeutralOpenClose"); bool("deltaNeutralShortSale")
                int("deltaNeutralShortSaleSlot"); str("deltaNeutralDesignatedLocation")
            }
            int("continuousUpdate"); int("referencePriceType")
            // trail and basis points
            decMax("trailStopPrice"); decMax("trailingPercent"); decMax("basisPoints"); intMax("basisPointsType")
            // combo legs
            str("comboLegsDescrip")
            // list yields a list of nested maps; each entry gets the keys named in its block,
            // separate from the top-level keys with the same names.
            list("comboLegs") {
                int("conId"); int("ratio"); str("action"); str("exchange"); int("openClose"); int("shortSaleSlot")
                str("designatedLocation"); int("exemptCode")
            }
            list("orderComboLegs") { decMax("price") }
            list("smartComboRoutingParams") { str("tag"); str("value") }
            // scale orders
            intMax("scaleInitLevelSize"); intMax("scaleSubsLevelSize")
            // decMax's result is used here, so only a positive increment, for example 0.05, brings
            // the seven scale fields. A null or zero increment skips them.
            val increment = decMax("scalePriceIncrement")
            if (increment != null && increment > XBigNum(0)) {
                decMax("scalePriceAdjustValue"); intMax("scalePriceAdjustInterval"); decMax("scaleProfitOffset")
                bool("scaleAutoReset"); intMax("scaleInitPosition"); intMax("scaleInitFillQty"); bool("scaleRandomPercent")
            }
            // hedge
            str("hedgeType")
            // hedgeParam follows only a non-empty hedgeType.
            if (notEmpty("hedgeType")) str("hedgeParam")
            bool("optOutSmartRouting"); str("clearingAccount"); str("clearingIntent"); bool("notHeld")
            // delta neutral contract
            if (bool("deltaNeutralContract") == true) {
                int("deltaNeutralContractConId"); dec("deltaNeutralContractDelta"); dec("deltaNeutralContractPrice")
            }
            // algo
            str("algoStrategy")
            // The algoParams list is present only with a non-empty strategy, matching the
            // algoParams accessor, which returns null for an empty strategy.
            if (notEmpty("algoStrategy")) list("algoParams") { str("tag"); str("value") }
            bool("solicited")
            // what-if information and commission
            bool("whatIf"); str("status")
            // Below this version, the before and change margin keys are never set, so those
            // WhatIfInfoAndCommission properties are null.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_WHAT_IF_EXT_FIELDS.number) {
                str("initMarginBefore"); str("maintMarginBefore"); str("equityWithLoanBefore")
                str("initMarginChange"); str("maintMarginChange"); str("equityWithLoanChange")
            }
            str("initMarginAfter"); str("maintMarginAfter"); str("equityWithLoanAfter")
            decMax("commission"); decMax("minCommission"); decMax("maxCommission"); str("commissionCurrency")
            // The outside-RTH margins, suggested size, reject reason and per-account allocations
            // appear only from the full-preview version on. Each allocation is a nested map.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_FULL_ORDER_PREVIEW_FIELDS.number) {
                str("marginCurrency")
                str("initMarginBeforeOutsideRTH"); str("maintMarginBeforeOutsideRTH"); str("equityWithLoanBeforeOutsideRTH")
                str("initMarginChangeOutsideRTH"); str("maintMarginChangeOutsideRTH"); str("equityWithLoanChangeOutsideRTH")
                str("initMarginAfterOutsideRTH"); str("maintMarginAfterOutsideRTH"); str("equityWithLoanAfterOutsideRTH")
                dec("suggestedSize"); str("rejectReason")
                list("orderAllocations") {
                    str("account"); dec("position"); dec("positionDesired"); dec("positionAfter")
                    dec("desiredAllocQty"); dec("allowedAllocQty"); bool("isMonetary")
                }
            }
            str("warningText")
            bool("randomizeSize"); bool("randomizePrice")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_PEGGED_TO_BENCHMARK.number) {
                // The peg-to-benchmark fields follow only when the already-decoded orderType
                // equals exactly this text.
                if (values["orderType"] == "PEG BENCH") {
                    int("referenceContractId"); bool("isPeggedChangeAmountDecrease"); dec("peggedChangeAmount")
                    dec("referenceChangeAmount"); str("referenceExchangeId")
                }
                // Each condition's type decides what follows type and conjunctionConnection. Type
                // 1 adds isMore, value, conId, exchange and triggerMethod; type 5 adds secType,
                // exchange and symbol. Any type not listed adds nothing more.
                val conditions = list("conditions") {
                    val type = int("type")
                    str("conjunctionConnection")
                    if (type == 1 || type == 3 || type == 4 || type == 6 || type == 7) { bool("isMore"); str("value") }
                    if (type == 1 || type == 6 || type == 7) { int("conId"); str("exchange") }
                    if (type == 1) int("triggerMethod")
                    if (type == 5) { str("secType"); str("exchange"); str("symbol") }
                }
                // The two condition flags are sent only when at least one condition was decoded.
                if (conditions.isNotEmpty()) { bool("conditionsIgnoreRth"); bool("conditionsCancelOrder") }
                str("adjustedOrderType"); decMax("triggerPrice"); decMax("trailStopPrice"); decMax("lmtPriceOffset")
                decMax("adjustedStopPrice"); decMax("adjustedStopLimitPrice"); decMax("adjustedTrailingAmount")
                int("adjustableTrailingUnit")
            }
            // The remaining fields are appended one version gate at a time. Each applies to
            // servers at or above its version, and their relative order must be kept.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_SOFT_DOLLAR_TIER.number) {
                str("softDollarTierName"); str("softDollarTierValue"); str("softDollarTierDisplayName")
            }
            if (sv >= TwsApiVersion.MIN_SERVER_VER_CASH_QTY.number) decMax("cashQty")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_AUTO_PRICE_FOR_HEDGE.number) bool("dontUseAutoPriceForHedge")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_ORDER_CONTAINER.number) bool("isOmsContainer")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_D_PEG_ORDERS.number) bool("discretionaryUpToLimitPrice")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_PRICE_MGMT_ALGO.number) bool("usePriceMgmtAlgo")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_DURATION.number) intMax("duration")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_POST_TO_ATS.number) intMax("postToAts")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_AUTO_CANCEL_PARENT.number) bool("autoCancelParent")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_PEGBEST_PEGMID_OFFSETS.number) {
                intMax("minTradeQty"); intMax("minCompeteSize"); decMax("competeAgainstBestOffset")
                decMax("midOffsetAtWhole"); decMax("midOffsetAtHalf")
            }
            if (sv >= TwsApiVersion.MIN_SERVER_VER_CUSTOMER_ACCOUNT.number) str("customerAccount")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_PROFESSIONAL_CUSTOMER.number) bool("professionalCustomer")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_BOND_ACCRUED_INTEREST.number) str("bondAccruedInterest")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_INCLUDE_OVERNIGHT.number) bool("includeOvernight")
            // The CME tagging pair is sent together from its version on.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_CME_TAGGING_FIELDS_IN_OPEN_ORDER.number) {
                str("extOperator"); intMax("manualOrderIndicator")
            }
            // submitter and imbalanceOnly close the message, and only servers at their versions
            // send them.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_SUBMITTER.number) str("submitter")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_IMBALANCE_ONLY.number) bool("imbalanceOnly")
        }
    }
}
