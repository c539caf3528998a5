/*
 * Carries a market-depth request as a map keyed by field name and moves it between that map and
 * the TWS stream. The parser fills a linked map one field at a time and hands it to the
 * MarketDepthRequest constructor. writeParameter walks the same fields in the same order and reads
 * each one back through its typed getter. Both sides derive one server version from
 * state.apiVersion and apply identical thresholds, so a writer and a reader that share that
 * version stay aligned. The depth-options list has no default coding, so a subclass must supply
 * both its write hook and its read hook.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.MarketDepthRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.fromTwsApi
import com.weldenor.trading.ib.tws.api.type.toTwsApi

/**
 * Base of [MarketDepthRequest] (message id 10): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedMarketDepthRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * Non-null getters cast the raw map entry, so they throw if the key is absent. The parser
     * always stores version, requestId and numRows. It stores conId, tradingClass and isSmartDepth
     * only when their version gate passed.
     */
    val version: Int
        get() = values["version"] as Int

    val requestId: Int
        get() = values["requestId"] as Int

    /**
     * Stored only when the version is at least 68. writeParameter reads it only under that same
     * gate, so a map built without it can still be written at lower versions.
     */
    val conId: Int
        get() = values["conId"] as Int

    /**
     * Nullable getters return null both for a field that was read as null and for a key that is
     * absent, so the two cases cannot be told apart here.
     */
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

    val numRows: Int
        get() = values["numRows"] as Int

    /**
     * Stored only from version 146. On a request parsed below that the key is missing, and this
     * getter would throw if it were called.
     */
    val isSmartDepth: Boolean
        get() = values["isSmartDepth"] as Boolean

    /**
     * Unchecked cast of the stored list. The parser always stores a list under this key, and
     * stores an empty one when the version is below 70.
     */
    val marketDepthOptions: List<DataMarketDepthOptions>
        get() = values["marketDepthOptions"] as List<DataMarketDepthOptions>

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // A null apiVersion becomes Int.MAX_VALUE, so every gate passes and all optional fields go
        // out. Example: at 147, conId, tradingClass, isSmartDepth and marketDepthOptions are
        // written, but primaryExchange, which needs 149, is not.
        val sv = state.apiVersion ?: Int.MAX_VALUE
        val m = values
        // The order of these calls is the wire order and must match parseParameter line for line.
        // Moving one call shifts every later field for the reader.
        writeFieldVersion(ostream, state, version)
        writeFieldRequestId(ostream, state, requestId)
        if (sv >= 68) writeFieldConId(ostream, state, conId)
        writeFieldSymbol(ostream, state, symbol)
        writeFieldSecType(ostream, state, secType)
        writeFieldLastTradeDateOrContractMonth(ostream, state, lastTradeDateOrContractMonth)
        writeFieldStrike(ostream, state, strike)
        writeFieldRight(ostream, state, right)
        writeFieldMultiplier(ostream, state, multiplier)
        writeFieldExchange(ostream, state, exchange)
        if (sv >= 149) writeFieldPrimaryExchange(ostream, state, primaryExchange)
        writeFieldCurrency(ostream, state, currency)
        writeFieldLocalSymbol(ostream, state, localSymbol)
        if (sv >= 68) writeFieldTradingClass(ostream, state, tradingClass)
        writeFieldNumRows(ostream, state, numRows)
        if (sv >= 146) writeFieldIsSmartDepth(ostream, state, isSmartDepth)
        if (sv >= 70) writeFieldMarketDepthOptions(ostream, state, marketDepthOptions)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldConId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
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

    open suspend fun writeFieldStrike(ostream: TwsOutputStream, state: TwsCommunicationState, value: XBigNum?) {
        ostream.writeDecimal(value)
    }

    /**
     * The Right value is turned into its TWS string with toTwsApi. A null right stays null and is
     * passed to writeString unchanged.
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

    open suspend fun writeFieldNumRows(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldIsSmartDepth(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    /**
     * There is no default coding for the option list. A subclass decides how the list is laid out,
     * and readFieldMarketDepthOptions must read that same layout back. It is called only from
     * version 70.
     */
    abstract suspend fun writeFieldMarketDepthOptions(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataMarketDepthOptions>)

    /**
     * Prints entries in the map's iteration order, which for a parsed request is wire order.
     * Fields that were skipped do not appear at all.
     */
    override fun toString(): String = "marketDepthRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    /**
     * One key/value pair of the depth-options list; both parts are non-null.
     */
    data class DataMarketDepthOptions(val key: String, val value: String)

    /**
     * Parser side of message id 10. A subclass must at least implement
     * readFieldMarketDepthOptions.
     */
    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 10

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): MarketDepthRequest {
            // Same derivation as in writeParameter, so when no version is known the reader expects
            // every gated field.
            val sv = state.apiVersion ?: Int.MAX_VALUE
            // A linked map keeps insertion order, and toString relies on that order to print the
            // fields in wire order.
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["requestId"] = readFieldRequestId(istream)
            if (sv >= 68) m["conId"] = readFieldConId(istream)
            m["symbol"] = readFieldSymbol(istream)
            m["secType"] = readFieldSecType(istream)
            m["lastTradeDateOrContractMonth"] = readFieldLastTradeDateOrContractMonth(istream)
            m["strike"] = readFieldStrike(istream)
            m["right"] = readFieldRight(istream)
            m["multiplier"] = readFieldMultiplier(istream)
            m["exchange"] = readFieldExchange(istream)
            if (sv >= 149) m["primaryExchange"] = readFieldPrimaryExchange(istream)
            m["currency"] = readFieldCurrency(istream)
            m["localSymbol"] = readFieldLocalSymbol(istream)
            if (sv >= 68) m["tradingClass"] = readFieldTradingClass(istream)
            m["numRows"] = readFieldNumRows(istream)
            if (sv >= 146) m["isSmartDepth"] = readFieldIsSmartDepth(istream)
            // When the version is below 70 nothing is read, but an empty list is still stored, so
            // the marketDepthOptions getter always finds a list.
            if (sv >= 70) m["marketDepthOptions"] = readFieldMarketDepthOptions(istream) else m["marketDepthOptions"] = emptyList<DataMarketDepthOptions>()
            return MarketDepthRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldConId(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldSymbol(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldSecType(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldLastTradeDateOrContractMonth(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldStrike(istream: TwsInputStream): XBigNum? = istream.readDecimal()

        /**
         * fromTwsApi maps the raw string back to Right, which is the reverse of toTwsApi in
         * writeFieldRight. The result may be null.
         */
        open suspend fun readFieldRight(istream: TwsInputStream): Right? =
            Right.fromTwsApi(istream.readString())

        open suspend fun readFieldMultiplier(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldExchange(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldPrimaryExchange(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldCurrency(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldLocalSymbol(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldTradingClass(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldNumRows(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldIsSmartDepth(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        /**
         * Reads the last field of the message. It must consume exactly what
         * writeFieldMarketDepthOptions produces.
         */
        abstract suspend fun readFieldMarketDepthOptions(istream: TwsInputStream): List<DataMarketDepthOptions>

    }
}
