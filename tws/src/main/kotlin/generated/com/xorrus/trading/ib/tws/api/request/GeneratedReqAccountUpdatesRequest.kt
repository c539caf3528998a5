/*
 * Turns an account update request into wire fields and back. writeParameter sends version,
 * subscribe and account through open hooks. GeneratedParser.parseParameter reads the same three,
 * in the same order, into a linked map that becomes the ReqAccountUpdatesRequest. Both the getters
 * and toString draw on that one map.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAccountUpdatesRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqAccountUpdatesRequest] (message id 6): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqAccountUpdatesRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * The cast fails if version is missing or null.
     */
    val version: Int
        get() = values["version"] as Int

    /**
     * The cast fails if subscribe is missing or null. Only a non-null Boolean reaches
     * writeBoolean.
     */
    val subscribe: Boolean
        get() = values["subscribe"] as Boolean

    /**
     * A missing key or null value yields null here, and that null is handed on to writeString.
     */
    val account: String?
        get() = values["account"] as String?

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // This order is the wire order and must stay in step with parseParameter.
        writeFieldVersion(ostream, state, version)
        writeFieldSubscribe(ostream, state, subscribe)
        writeFieldAccount(ostream, state, account)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldSubscribe(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    open suspend fun writeFieldAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * The map order decides the output. For a parsed request {version=1, subscribe=true,
     * account=null}, the result is "reqAccountUpdatesRequest(version=1, subscribe=true,
     * account=null)".
     */
    override fun toString(): String = "reqAccountUpdatesRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 6

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqAccountUpdatesRequest {
            // The linked map keeps the fields in read order.
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["subscribe"] = readFieldSubscribe(istream)
            m["account"] = readFieldAccount(istream)
            return ReqAccountUpdatesRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldSubscribe(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

        /**
         * Unlike the multi-account parser, a null account is kept as null and not turned into "".
         */
        open suspend fun readFieldAccount(istream: TwsInputStream): String? = istream.readString()

    }
}
