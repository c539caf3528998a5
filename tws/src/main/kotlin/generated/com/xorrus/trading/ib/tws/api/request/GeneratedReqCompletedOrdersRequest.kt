package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqCompletedOrdersRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqCompletedOrdersRequest] (message id 99): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqCompletedOrdersRequest(val values: Map<String, Any>) : TwsRequest {

    /**
     * The map admits no nulls, so a missing key throws on access rather than reading as false.
     */
    val apiOnly: Boolean
        get() = values["apiOnly"] as Boolean

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // No version field comes before apiOnly: the body is this one boolean, and the parser
        // reads exactly one.
        writeFieldApiOnly(ostream, state, apiOnly)
    }

    open suspend fun writeFieldApiOnly(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    override fun toString(): String = "reqCompletedOrdersRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 99

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqCompletedOrdersRequest {
            // Insertion order is kept, so toString lists the fields in wire order.
            val m = linkedMapOf<String, Any>()
            m["apiOnly"] = readFieldApiOnly(istream)
            return ReqCompletedOrdersRequest(m)
        }

        open suspend fun readFieldApiOnly(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

    }
}
