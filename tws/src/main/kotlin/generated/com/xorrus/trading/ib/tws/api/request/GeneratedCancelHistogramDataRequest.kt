package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelHistogramDataRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [CancelHistogramDataRequest] (message id 89): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedCancelHistogramDataRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * The cast throws when tickerId is missing or not an Int; parseParameter always stores it.
     */
    val tickerId: Int
        get() = values["tickerId"] as Int

    /**
     * This message carries no version field, only the ticker id.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldTickerId(ostream, state, tickerId)
    }

    open suspend fun writeFieldTickerId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    override fun toString(): String = "cancelHistogramDataRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 89

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): CancelHistogramDataRequest {
            // A linked map keeps wire order for toString.
            val m = linkedMapOf<String, Any?>()
            m["tickerId"] = readFieldTickerId(istream)
            return CancelHistogramDataRequest(m)
        }

        /**
         * Returns a non-null Int, so the tickerId getter can always cast it.
         */
        open suspend fun readFieldTickerId(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
