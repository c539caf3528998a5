/*
 * Moves one contract's details between the wire and this data class in both directions. When
 * reading, Parser handles the version field, TwsFieldCodec.read collects the values named in
 * fields(sv) into a map, and fromMap builds the object. When writing, writeParameter does the
 * reverse with toMap and TwsFieldCodec.write over the same fields(sv). Because one field list
 * drives both directions, adding or moving a field there changes reading and writing together, and
 * toMap and fromMap must keep the same keys. The server version sv from TwsCommunicationState
 * decides which fields exist.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsFieldCodec
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.fromTwsApi
import kotlinx.serialization.Serializable

/**
 * The details of one contract that matched a contract details request (message id 10). Servers before the
 * size-rules version send a version field first. The contract's last trade date arrives as one field
 * "date [time [zone]]", split here into [lastTradeDateOrContractMonth] and [lastTradeTime]. Kept in the
 * contract caches, hence serializable.
 */
@Serializable
data class ContractDetailsResponse(
    override val requestId: Int = -1,
    override val symbol: String? = null,
    override val secType: String? = null,
    override val lastTradeDateOrContractMonth: String? = null,
    val lastTradeDate: String? = null,
    override val strike: XBigNum? = null,
    val rightCode: String? = null,
    override val exchange: String? = null,
    override val currency: String? = null,
    override val localSymbol: String? = null,
    val marketName: String? = null,
    override val tradingClass: String? = null,
    override val conId: Int,
    val minTick: XBigNum? = null,
    val mdSizeMultiplier: Int? = null,
    override val multiplier: String? = null,
    val orderTypes: String? = null,
    val validExchanges: String? = null,
    val priceMagnifier: Int? = null,
    val underConid: Int? = null,
    val longName: String? = null,
    override val primaryExchange: String? = null,
    val contractMonth: String? = null,
    val industry: String? = null,
    val category: String? = null,
    val subcategory: String? = null,
    val timeZoneId: String? = null,
    val tradingHours: String? = null,
    val liquidHours: String? = null,
    val evRule: String? = null,
    val evMultiplier: XBigNum? = null,
    val secIdList: Map<String, String> = emptyMap(),
    val aggGroup: Int? = null,
    val underSymbol: String? = null,
    val underSecType: String? = null,
    val marketRuleIds: String? = null,
    val realExpirationDate: String? = null,
    val stockType: String? = null,
    val sizeMinTick: XBigNum? = null,
    val minSize: XBigNum? = null,
    val sizeIncrement: XBigNum? = null,
    val suggestedSizeIncrement: XBigNum? = null,
    val fundName: String? = null,
    val fundFamily: String? = null,
    val fundType: String? = null,
    val fundFrontLoad: String? = null,
    val fundBackLoad: String? = null,
    val fundBackLoadTimeInterval: String? = null,
    val fundManagementFee: String? = null,
    val fundClosed: Boolean? = null,
    val fundClosedForNewInvestors: Boolean? = null,
    val fundClosedForNewMoney: Boolean? = null,
    val fundNotifyAmount: String? = null,
    val fundMinimumInitialPurchase: String? = null,
    val fundSubsequentMinimumPurchase: String? = null,
    val fundBlueSkyStates: String? = null,
    val fundBlueSkyTerritories: String? = null,
    val fundDistributionPolicyIndicator: String? = null,
    val fundAssetType: String? = null,
    val ineligibilityReasons: List<IneligibilityReason> = emptyList(),
    val lastTradeTime: String? = null,
) : TwsResponseWithRequestId, IContract {
    /** [tradingHours] in [timeZoneId]; null without either. */
    val tradingTimes: OpeningHours? get() = tradingHours?.let { h -> timeZoneId?.let { OpeningHours(h, it) } }

    /** [liquidHours] (regular trading hours) in [timeZoneId]; null without either. */
    val liquidTimes: OpeningHours? get() = liquidHours?.let { h -> timeZoneId?.let { OpeningHours(h, it) } }


    // Derived from rightCode through Right.fromTwsApi on each access. Only rightCode is stored and
    // serialized.
    override val right: Right?
        get() = Right.fromTwsApi(rightCode)

    // IContract's description is the longName from the details, or null when none was sent.
    override val description: String?
        get() = longName

    // A contract detail has no legs, so requests built from it, such as ReqMktDataRequest with its
    // default comboLegs, get none.
    override val legs: List<Pair<Int, IContract>>
        get() = emptyList()

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Requires the server version from the handshake; without it the !! throws before anything
        // is written.
        val sv = state.apiVersion!!
        // Mirrors the Parser: only servers below MIN_SERVER_VER_SIZE_RULES get the leading VERSION
        // field. A frame written for a given sv is therefore read back by Parser with that same
        // sv.
        if (sv < TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) ostream.writeInt(VERSION)
        // toMap supplies the values by key, and fields(sv) names the keys in wire order. A value
        // whose key the block skips for this sv, such as minSize below MIN_SERVER_VER_SIZE_RULES,
        // has no place in the frame.
        TwsFieldCodec.write(ostream, toMap()) { fields(sv) }
    }

    // Keys must match the names used in fields(sv) and fromMap. Date and time are joined with one
    // blank into the single lastTradeDateOrContractMonth field, and an empty result becomes null:
    // date D with time T gives "D T", D alone gives "D", and neither gives null. lastTradeTime has
    // no key of its own. secIdList and ineligibilityReasons become lists of maps whose keys match
    // the inner fields of their list calls.
    private fun toMap(): Map<String, Any?> = mapOf(
        "requestId" to requestId,
        "symbol" to symbol,
        "secType" to secType,
        "lastTradeDateOrContractMonth" to listOfNotNull(lastTradeDateOrContractMonth, lastTradeTime).joinToString(" ").ifEmpty { null },
        "lastTradeDate" to lastTradeDate,
        "strike" to strike,
        "rightCode" to rightCode,
        "exchange" to exchange,
        "currency" to currency,
        "localSymbol" to localSymbol,
        "marketName" to marketName,
        "tradingClass" to tradingClass,
        "conId" to conId,
        "minTick" to minTick,
        "mdSizeMultiplier" to mdSizeMultiplier,
        "multiplier" to multiplier,
        "orderTypes" to orderTypes,
        "validExchanges" to validExchanges,
        "priceMagnifier" to priceMagnifier,
        "underConid" to underConid,
        "longName" to longName,
        "primaryExchange" to primaryExchange,
        "contractMonth" to contractMonth,
        "industry" to industry,
        "category" to category,
        "subcategory" to subcategory,
        "timeZoneId" to timeZoneId,
        "tradingHours" to tradingHours,
        "liquidHours" to liquidHours,
        "evRule" to evRule,
        "evMultiplier" to evMultiplier,
        "secIdList" to secIdList.map { (tag, value) -> mapOf("tag" to tag, "value" to value) },
        "aggGroup" to aggGroup,
        "underSymbol" to underSymbol,
        "underSecType" to underSecType,
        "marketRuleIds" to marketRuleIds,
        "realExpirationDate" to realExpirationDate,
        "stockType" to stockType,
        "sizeMinTick" to sizeMinTick,
        "minSize" to minSize,
        "sizeIncrement" to sizeIncrement,
        "suggestedSizeIncrement" to suggestedSizeIncrement,
        "fundName" to fundName,
        "fundFamily" to fundFamily,
        "fundType" to fundType,
        "fundFrontLoad" to fundFrontLoad,
        "fundBackLoad" to fundBackLoad,
        "fundBackLoadTimeInterval" to fundBackLoadTimeInterval,
        "fundManagementFee" to fundManagementFee,
        "fundClosed" to fundClosed,
        "fundClosedForNewInvestors" to fundClosedForNewInvestors,
        "fundClosedForNewMoney" to fundClosedForNewMoney,
        "fundNotifyAmount" to fundNotifyAmount,
        "fundMinimumInitialPurchase" to fundMinimumInitialPurchase,
        "fundSubsequentMinimumPurchase" to fundSubsequentMinimumPurchase,
        "fundBlueSkyStates" to fundBlueSkyStates,
        "fundBlueSkyTerritories" to fundBlueSkyTerritories,
        "fundDistributionPolicyIndicator" to fundDistributionPolicyIndicator,
        "fundAssetType" to fundAssetType,
        "ineligibilityReasons" to ineligibilityReasons.map { mapOf("id" to it.id, "description" to it.description) },
    )

    /** One reason why the contract may not be traded. */
    @Serializable
    data class IneligibilityReason(val id: String?, val description: String?)

    // Registered under message id 10, it reads the rest of one frame after the id.
    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 10

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): ContractDetailsResponse {
            // This has the same handshake precondition as writeParameter.
            val sv = state.apiVersion!!
            // Older servers send a version int before the fields. From MIN_SERVER_VER_SIZE_RULES
            // on there is none and VERSION is assumed, so the check below always passes for those
            // servers.
            val version = if (sv < TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) istream.readIntNotNull() else VERSION
            // A version below 8 fails with IllegalArgumentException, so such a frame is rejected
            // instead of being read with this field list.
            require(version >= VERSION) { "Contract details vor Version $VERSION werden nicht unterstützt" }
            // The frame is consumed field by field as fields(sv) dictates. fromMap leaves fields
            // that this sv does not send at their defaults: null, or -1 and 0 for requestId and
            // conId.
            return fromMap(TwsFieldCodec.read(istream) { fields(sv) })
        }
    }

    // Being internal, fields, lastTradeDate and fromMap are visible to the rest of the module, not
    // only to this class.
    internal companion object {
        /** The message version whose fields are all present. */
        const val VERSION = 8

        /** The last trade date field: "date", "date time" or "date time zone", split by blanks or a dash. */
        suspend fun TwsFieldCodec.lastTradeDate() {
            // Reading and writing both go through the one field lastTradeDateOrContractMonth, but
            // only reading splits it; writing sends the joined value from toMap as it is.
            if (reading) {
                // The separator is chosen per value: a dash if the text has one, otherwise runs of
                // blanks. "D T Z" gives D and T, "D-T" gives D and T, and "D" gives D with no
                // time. A third part, such as a zone, is dropped. For a null field, toString gives
                // "null" with no dash, and both results stay null because parts is null.
                val parts = str("lastTradeDateOrContractMonth")?.split(if (values["lastTradeDateOrContractMonth"].toString().contains('-')) Regex("-") else Regex("\\s+"))
                // This overwrites the raw value just read, so fromMap sees only the date part
                // under the shared key.
                values["lastTradeDateOrContractMonth"] = parts?.getOrNull(0)
                values["lastTradeTime"] = parts?.getOrNull(1)
            } else str("lastTradeDateOrContractMonth")
        }

        /**
         * The single field list in wire order for server version sv. Both Parser and
         * writeParameter run it, so its order must follow the protocol exactly. Several fields
         * appear only from a given version, and two only within a version window.
         */
        suspend fun TwsFieldCodec.fields(sv: Int) {
            int("requestId")
            str("symbol")
            str("secType")
            // Handles the combined date and time field in place of a plain str, splitting it on
            // read.
            lastTradeDate()
            // A separate lastTradeDate field follows only from MIN_SERVER_VER_LAST_TRADE_DATE on,
            // and it is kept apart from the split value above.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_LAST_TRADE_DATE.number) str("lastTradeDate")
            dec("strike")
            str("rightCode")
            str("exchange")
            str("currency")
            str("localSymbol")
            str("marketName")
            str("tradingClass")
            int("conId")
            dec("minTick")
            // Present only in a window, from MIN_SERVER_VER_MD_SIZE_MULTIPLIER up to but not
            // including MIN_SERVER_VER_SIZE_RULES. For newer servers mdSizeMultiplier stays null.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_MD_SIZE_MULTIPLIER.number && sv < TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) int("mdSizeMultiplier")
            str("multiplier")
            str("orderTypes")
            str("validExchanges")
            int("priceMagnifier")
            int("underConid")
            str("longName")
            str("primaryExchange")
            str("contractMonth")
            str("industry")
            str("category")
            str("subcategory")
            str("timeZoneId")
            str("tradingHours")
            str("liquidHours")
            str("evRule")
            dec("evMultiplier")
            // A counted list of tag/value pairs. toMap and fromMap convert it to and from the
            // secIdList map, where a null value becomes an empty string and a repeated tag keeps
            // its last value.
            list("secIdList") { str("tag"); str("value") }
            if (sv >= TwsApiVersion.MIN_SERVER_VER_AGG_GROUP.number) int("aggGroup")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_UNDERLYING_INFO.number) str("underSymbol")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_UNDERLYING_INFO.number) str("underSecType")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_MARKET_RULES.number) str("marketRuleIds")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_REAL_EXPIRATION_DATE.number) str("realExpirationDate")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_STOCK_TYPE.number) str("stockType")
            // This uses the same kind of window as mdSizeMultiplier, from fractional size support
            // up to the size-rules version. After that, minSize, sizeIncrement and
            // suggestedSizeIncrement below take its place.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_FRACTIONAL_SIZE_SUPPORT.number && sv < TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) dec("sizeMinTick")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) dec("minSize")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) dec("sizeIncrement")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_SIZE_RULES.number) dec("suggestedSizeIncrement")
            // On reading, values["secType"] was filled by str("secType") earlier in this block, so
            // that call must stay ahead of this check. Any other security type, or an older
            // server, brings none of the fund fields, and they stay null.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_FUND_DATA_FIELDS.number && values["secType"] == "FUND") {
                str("fundName")
                str("fundFamily")
                str("fundType")
                str("fundFrontLoad")
                str("fundBackLoad")
                str("fundBackLoadTimeInterval")
                str("fundManagementFee")
                bool("fundClosed")
                bool("fundClosedForNewInvestors")
                bool("fundClosedForNewMoney")
                str("fundNotifyAmount")
                str("fundMinimumInitialPurchase")
                str("fundSubsequentMinimumPurchase")
                str("fundBlueSkyStates")
                str("fundBlueSkyTerritories")
                str("fundDistributionPolicyIndicator")
                str("fundAssetType")
            }
            // The last field is, like secIdList, a counted list, here of id/description pairs that
            // fromMap turns into IneligibilityReason objects.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_INELIGIBILITY_REASONS.number) list("ineligibilityReasons") { str("id"); str("description") }
        }

        /**
         * Each key is cast to the type its codec call produces: int to Int, dec to XBigNum, str to
         * String, bool to Boolean. A missing key gives null, or the defaults -1 for requestId and
         * 0 for conId. A key holding another type throws ClassCastException here.
         */
        @Suppress("UNCHECKED_CAST")
        fun fromMap(m: Map<String, Any?>) = ContractDetailsResponse(
            requestId = m["requestId"] as Int? ?: -1,
            symbol = m["symbol"] as String?,
            secType = m["secType"] as String?,
            lastTradeDateOrContractMonth = m["lastTradeDateOrContractMonth"] as String?,
            lastTradeDate = m["lastTradeDate"] as String?,
            strike = m["strike"] as XBigNum?,
            rightCode = m["rightCode"] as String?,
            exchange = m["exchange"] as String?,
            currency = m["currency"] as String?,
            localSymbol = m["localSymbol"] as String?,
            marketName = m["marketName"] as String?,
            tradingClass = m["tradingClass"] as String?,
            conId = m["conId"] as Int? ?: 0,
            minTick = m["minTick"] as XBigNum?,
            mdSizeMultiplier = m["mdSizeMultiplier"] as Int?,
            multiplier = m["multiplier"] as String?,
            orderTypes = m["orderTypes"] as String?,
            validExchanges = m["validExchanges"] as String?,
            priceMagnifier = m["priceMagnifier"] as Int?,
            underConid = m["underConid"] as Int?,
            longName = m["longName"] as String?,
            primaryExchange = m["primaryExchange"] as String?,
            contractMonth = m["contractMonth"] as String?,
            industry = m["industry"] as String?,
            category = m["category"] as String?,
            subcategory = m["subcategory"] as String?,
            timeZoneId = m["timeZoneId"] as String?,
            tradingHours = m["tradingHours"] as String?,
            liquidHours = m["liquidHours"] as String?,
            evRule = m["evRule"] as String?,
            evMultiplier = m["evMultiplier"] as XBigNum?,
            secIdList = (m["secIdList"] as List<Map<String, Any?>>? ?: emptyList()).associate { it["tag"] as String to (it["value"] as String? ?: "") },
            aggGroup = m["aggGroup"] as Int?,
            underSymbol = m["underSymbol"] as String?,
            underSecType = m["underSecType"] as String?,
            marketRuleIds = m["marketRuleIds"] as String?,
            realExpirationDate = m["realExpirationDate"] as String?,
            stockType = m["stockType"] as String?,
            sizeMinTick = m["sizeMinTick"] as XBigNum?,
            minSize = m["minSize"] as XBigNum?,
            sizeIncrement = m["sizeIncrement"] as XBigNum?,
            suggestedSizeIncrement = m["suggestedSizeIncrement"] as XBigNum?,
            fundName = m["fundName"] as String?,
            fundFamily = m["fundFamily"] as String?,
            fundType = m["fundType"] as String?,
            fundFrontLoad = m["fundFrontLoad"] as String?,
            fundBackLoad = m["fundBackLoad"] as String?,
            fundBackLoadTimeInterval = m["fundBackLoadTimeInterval"] as String?,
            fundManagementFee = m["fundManagementFee"] as String?,
            fundClosed = m["fundClosed"] as Boolean?,
            fundClosedForNewInvestors = m["fundClosedForNewInvestors"] as Boolean?,
            fundClosedForNewMoney = m["fundClosedForNewMoney"] as Boolean?,
            fundNotifyAmount = m["fundNotifyAmount"] as String?,
            fundMinimumInitialPurchase = m["fundMinimumInitialPurchase"] as String?,
            fundSubsequentMinimumPurchase = m["fundSubsequentMinimumPurchase"] as String?,
            fundBlueSkyStates = m["fundBlueSkyStates"] as String?,
            fundBlueSkyTerritories = m["fundBlueSkyTerritories"] as String?,
            fundDistributionPolicyIndicator = m["fundDistributionPolicyIndicator"] as String?,
            fundAssetType = m["fundAssetType"] as String?,
            ineligibilityReasons = (m["ineligibilityReasons"] as List<Map<String, Any?>>? ?: emptyList()).map { IneligibilityReason(it["id"] as String?, it["description"] as String?) },
            lastTradeTime = m["lastTradeTime"] as String?,
        )
    }
}
