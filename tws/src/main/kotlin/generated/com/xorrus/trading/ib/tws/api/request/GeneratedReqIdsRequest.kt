package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqIdsRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqIdsRequest] (message id 8): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqIdsRequest(val values: Map<String, Any>) : TwsRequest {

    val version: Int
        get() = values["version"] as Int

    /**
     * numIds is written as given, with no range check, so zero or a negative count goes out
     * unchanged.
     */
    val numIds: Int
        get() = values["numIds"] as Int

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Both fields are ints. Swapping these two calls, or the two reads in parseParameter,
        // still parses, but puts numIds into version and version into numIds.
        writeFieldVersion(ostream, state, version)
        writeFieldNumIds(ostream, state, numIds)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldNumIds(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    override fun toString(): String = "reqIdsRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 8

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqIdsRequest {
            val m = linkedMapOf<String, Any>()
            // Read in the same order as writeParameter writes them.
            m["version"] = readFieldVersion(istream)
            m["numIds"] = readFieldNumIds(istream)
            return ReqIdsRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldNumIds(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
