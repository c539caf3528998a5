/*
 * Reads and writes the three fields of the request with message id 92. writeParameter sends
 * requestId, account and modelCode through one open hook each, and GeneratedParser reads them back
 * in the same order into an insertion-ordered map that becomes a ReqPnLRequest. The map is the
 * only state: the typed properties just cast its entries.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqPnLRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqPnLRequest] (message id 92): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqPnLRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * The cast fails if the key is missing or holds something other than an Int, so a map built by
     * hand must carry every field under these exact names.
     */
    val requestId: Int
        get() = values["requestId"] as Int

    val account: String
        get() = values["account"] as String

    /**
     * This is the only nullable field, so a null entry passes the cast and reaches writeString
     * unchanged.
     */
    val modelCode: String?
        get() = values["modelCode"] as String?

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // These calls fix the wire order and must match the reads in parseParameter. Swapping two
        // writes would shift every later field for whoever reads the message.
        writeFieldRequestId(ostream, state, requestId)
        writeFieldAccount(ostream, state, account)
        writeFieldModelCode(ostream, state, modelCode)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldAccount(ostream: TwsOutputStream, state: TwsCommunicationState, value: String) {
        ostream.writeString(value)
    }

    /**
     * Unlike account, a null here is written as null rather than turned into an empty string
     * first.
     */
    open suspend fun writeFieldModelCode(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * With a map from the parser, this prints for example reqPnLRequest(requestId=7,
     * account=DU1111111, modelCode=null), with entries in map order.
     */
    override fun toString(): String = "reqPnLRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 92

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqPnLRequest {
            // linkedMapOf keeps insertion order, so toString lists the fields in wire order.
            val m = linkedMapOf<String, Any?>()
            m["requestId"] = readFieldRequestId(istream)
            m["account"] = readFieldAccount(istream)
            m["modelCode"] = readFieldModelCode(istream)
            return ReqPnLRequest(m)
        }

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

        /**
         * A null string from the stream becomes "", so the non-null account property never holds
         * null after parsing.
         */
        open suspend fun readFieldAccount(istream: TwsInputStream): String = istream.readString().orEmpty()

        open suspend fun readFieldModelCode(istream: TwsInputStream): String? = istream.readString()

    }
}
