package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelPositionsMultiRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [CancelPositionsMultiRequest] (message id 75): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedCancelPositionsMultiRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * Throws if the key is missing or not an Int. The parser below always sets both fields.
     */
    val version: Int
        get() = values["version"] as Int

    val requestId: Int
        get() = values["requestId"] as Int

    /**
     * version goes before requestId, with no server-version gate. Swapping the two calls would
     * need the same swap in parseParameter.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldRequestId(ostream, state, requestId)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * E.g. cancelPositionsMultiRequest(version=1, requestId=42).
     */
    override fun toString(): String = "cancelPositionsMultiRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 75

        /**
         * Reads two ints after message id 75, in the order writeParameter sends them.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): CancelPositionsMultiRequest {
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["requestId"] = readFieldRequestId(istream)
            return CancelPositionsMultiRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
