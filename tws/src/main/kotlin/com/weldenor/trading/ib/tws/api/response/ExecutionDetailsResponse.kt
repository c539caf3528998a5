/*
 * Decodes and re-encodes one execution report. The report is kept as a map from field name to
 * decoded value, and each typed property casts its entry again on every access.
 * Parser.parseParameter and writeParameter both rely on the same companion fields(sv) sequence,
 * run through TwsFieldCodec.read or TwsFieldCodec.write. That keeps the wire layout identical in
 * both directions for a given state.apiVersion. Both paths dereference apiVersion with !!, so it
 * must be set before any message is parsed or written.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsFieldCodec
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * One execution (message id 11): the contract traded, then the execution itself. Servers before the
 * last-liquidity version send a version field first.
 */
class ExecutionDetailsResponse(val values: Map<String, Any?>) : TwsResponseWithRequestId {

    /**
     * A missing or null requestId entry yields -1 rather than throwing, unlike orderId below.
     */
    override val requestId: Int get() = values["requestId"] as Int? ?: -1
    /**
     * A non-null cast, so a map without orderId or with a null there throws on access rather than
     * when the response is built.
     */
    val orderId: Int get() = values["orderId"] as Int
    val conId: Int get() = values["conId"] as Int
    /**
     * The nullable accessors return null both when the key is absent and when the decoded value
     * was null; they cannot tell these cases apart.
     */
    val symbol: String? get() = values["symbol"] as String?
    val secType: String? get() = values["secType"] as String?
    val lastTradeDateOrContractMonth: String? get() = values["lastTradeDateOrContractMonth"] as String?
    val strike: XBigNum? get() = values["strike"] as XBigNum?
    val right: String? get() = values["right"] as String?
    val multiplier: XBigNum? get() = (values["multiplier"] as String?)?.toXBigNum()
    /**
     * exchange is the contract's exchange; the venue where the fill happened is execExchange, read
     * later in the field sequence.
     */
    val exchange: String? get() = values["exchange"] as String?
    val currency: String? get() = values["currency"] as String?
    val localSymbol: String? get() = values["localSymbol"] as String?
    val tradingClass: String? get() = values["tradingClass"] as String?
    val execId: String get() = values["execId"] as String
    /**
     * time, account, side and execId are non-null casts like orderId, so maps built by hand must
     * include them.
     */
    val time: String get() = values["time"] as String
    val account: String get() = values["account"] as String
    val execExchange: String? get() = values["execExchange"] as String?
    val side: String get() = values["side"] as String
    /**
     * shares and price are decoded with dec, so the map holds XBigNum values, not text.
     */
    val shares: XBigNum get() = values["shares"] as XBigNum
    val price: XBigNum get() = values["price"] as XBigNum
    /**
     * permId is decoded with long, and toInt() keeps only the low 32 bits of a larger value.
     */
    val permId: Int? get() = (values["permId"] as Long?)?.toInt()
    val clientId: Int? get() = values["clientId"] as Int?
    val liquidation: Int? get() = values["liquidation"] as Int?
    val cumQty: XBigNum? get() = values["cumQty"] as XBigNum?
    val avgPrice: XBigNum? get() = values["avgPrice"] as XBigNum?
    val orderRef: String? get() = values["orderRef"] as String?
    val evRule: String? get() = values["evRule"] as String?
    val evMultiplier: XBigNum? get() = values["evMultiplier"] as XBigNum?
    val modelCode: String? get() = values["modelCode"] as String?
    val lastLiquidity: Int? get() = values["lastLiquidity"] as Int?
    val pendingPriceRevision: Boolean? get() = values["pendingPriceRevision"] as Boolean?
    val submitter: String? get() = values["submitter"] as String?

    override val messageId: Int get() = Parser.messageId

    /**
     * Writes the version int only where the parser expects one (servers below the last-liquidity
     * version), so output for a given apiVersion parses back with the same layout.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        val sv = state.apiVersion!!
        if (sv < TwsApiVersion.MIN_SERVER_VER_LAST_LIQUIDITY.number) ostream.writeInt(VERSION)
        TwsFieldCodec.write(ostream, values) { fields(sv) }
    }

    /**
     * Prints every map entry in the map's iteration order, including null values.
     */
    override fun toString(): String = "execDetails(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 11

        /**
         * For servers at or above the last-liquidity version, no version is read and VERSION is
         * assumed, so the require always passes there; countOfBytes is not used.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): ExecutionDetailsResponse {
            val sv = state.apiVersion!!
            // Example: an older server sending version 9 fails the require below with an
            // IllegalArgumentException.
            val version = if (sv < TwsApiVersion.MIN_SERVER_VER_LAST_LIQUIDITY.number) istream.readIntNotNull() else VERSION
            require(version >= VERSION) { "Ausführungen vor Version $VERSION werden nicht unterstützt" }
            return ExecutionDetailsResponse(TwsFieldCodec.read(istream) { fields(sv) })
        }
    }

    private companion object {
        /** The message version whose fields are all present (request id, multiplier, trading class). */
        const val VERSION = 10

        /**
         * The call order is the wire order, because the codec reads and writes fields in sequence;
         * the names become the map keys the accessors use.
         */
        suspend fun TwsFieldCodec.fields(sv: Int) {
            int("requestId")
            int("orderId")
            int("conId")
            str("symbol")
            str("secType")
            str("lastTradeDateOrContractMonth")
            dec("strike")
            str("right")
            // multiplier is kept as text here and converted to XBigNum only in its accessor.
            str("multiplier")
            str("exchange")
            str("currency")
            str("localSymbol")
            str("tradingClass")
            str("execId")
            str("time")
            str("account")
            str("execExchange")
            str("side")
            dec("shares")
            dec("price")
            long("permId")
            int("clientId")
            int("liquidation")
            dec("cumQty")
            dec("avgPrice")
            str("orderRef")
            str("evRule")
            dec("evMultiplier")
            // The trailing fields are gated independently by server version. A server at models
            // support but below last liquidity gets modelCode but no lastLiquidity, and that
            // accessor then returns null.
            if (sv >= TwsApiVersion.MIN_SERVER_VER_MODELS_SUPPORT.number) str("modelCode")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_LAST_LIQUIDITY.number) int("lastLiquidity")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_PENDING_PRICE_REVISION.number) bool("pendingPriceRevision")
            if (sv >= TwsApiVersion.MIN_SERVER_VER_SUBMITTER.number) str("submitter")
        }
    }
}
