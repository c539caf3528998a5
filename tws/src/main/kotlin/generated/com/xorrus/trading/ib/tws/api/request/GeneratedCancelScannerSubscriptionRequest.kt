package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelScannerSubscriptionRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [CancelScannerSubscriptionRequest] (message id 23): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedCancelScannerSubscriptionRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * Throws if the key is missing or not an Int. The parser below always sets both fields.
     */
    val version: Int
        get() = values["version"] as Int

    val tickerId: Int
        get() = values["tickerId"] as Int

    /**
     * version goes before tickerId, with no server-version gate. Swapping them would need the same
     * swap in parseParameter.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldTickerId(ostream, state, tickerId)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldTickerId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * E.g. cancelScannerSubscriptionRequest(version=1, tickerId=7).
     */
    override fun toString(): String = "cancelScannerSubscriptionRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 23

        /**
         * Reads two ints after message id 23, in the order writeParameter sends them.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): CancelScannerSubscriptionRequest {
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["tickerId"] = readFieldTickerId(istream)
            return CancelScannerSubscriptionRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldTickerId(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
