/*
 * Turns a multi-account update request into wire fields and back. writeParameter emits version,
 * requestId, account, modelCode and ledgerAndNLV through one open hook each.
 * GeneratedParser.parseParameter reads them in that same order into a linked map, which becomes
 * the ReqAccountUpdatesMultiRequest. The getters cast from that same map. A reordered or extra
 * hook call on one side only would shift every field after it.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAccountUpdatesMultiRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqAccountUpdatesMultiRequest] (message id 76): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqAccountUpdatesMultiRequest(val values: Map<String, Any?>) : TwsRequest {

    val version: Int
        get() = values["version"] as Int

    val requestId: Int
        get() = values["requestId"] as Int

    /**
     * This is a non-null cast, so the value must be a String. A caller-built map with a null or
     * missing account fails here.
     */
    val account: String
        get() = values["account"] as String

    /**
     * This getter is nullable, unlike account, so a null model code passes through unchanged to
     * writeString.
     */
    val modelCode: String?
        get() = values["modelCode"] as String?

    val ledgerAndNLV: Boolean
        get() = values["ledgerAndNLV"] as Boolean

    /**
     * The fields are written in wire order, which matches the reads in parseParameter.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldRequestId(ostream, state, requestId)
        writeFieldAccount(ostream, state, account)
        writeFieldModelCode(ostream, state, modelCode)
        writeFieldLedgerAndNLV(ostream, state, ledgerAndNLV)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * The value is already non-null, because the account getter fails earlier on null.
     */
    open suspend fun writeFieldAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldModelCode(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * The state goes unused here, but it is available to an override.
     */
    open suspend fun writeFieldLedgerAndNLV(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    override fun toString(): String = "reqAccountUpdatesMultiRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 76

        /**
         * The result map always holds all five keys, so every getter's cast finds a value of the
         * right kind.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqAccountUpdatesMultiRequest {
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["requestId"] = readFieldRequestId(istream)
            m["account"] = readFieldAccount(istream)
            m["modelCode"] = readFieldModelCode(istream)
            m["ledgerAndNLV"] = readFieldLedgerAndNLV(istream)
            return ReqAccountUpdatesMultiRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

        /**
         * orEmpty turns a null from the stream into "", so the non-null account getter never meets
         * null from a parsed request.
         */
        open suspend fun readFieldAccount(istream: TwsInputStream): String = istream.readString().orEmpty()

        open suspend fun readFieldModelCode(istream: TwsInputStream): String? = istream.readString()

        /**
         * This read yields a non-null Boolean, matching the ledgerAndNLV getter's non-null cast.
         */
        open suspend fun readFieldLedgerAndNLV(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

    }
}
