package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelWshEventDataRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [CancelWshEventDataRequest] (message id 103): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedCancelWshEventDataRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * Throws if requestId is missing. The parser below always sets it.
     */
    val requestId: Int
        get() = values["requestId"] as Int

    /**
     * No version field precedes it, so requestId is the whole payload.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldRequestId(ostream, state, requestId)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * E.g. cancelWshEventDataRequest(requestId=42).
     */
    override fun toString(): String = "cancelWshEventDataRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 103

        /**
         * Reads the one int that follows message id 103, in the same order writeParameter sends
         * it.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): CancelWshEventDataRequest {
            val m = linkedMapOf<String, Any?>()
            m["requestId"] = readFieldRequestId(istream)
            return CancelWshEventDataRequest(m)
        }

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
