package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAutoOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqAutoOpenOrdersRequest] (message id 15): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqAutoOpenOrdersRequest(val values: Map<String, Any>) : TwsRequest {

    val version: Int
        get() = values["version"] as Int

    /**
     * The cast throws if the key is missing or holds a non-Boolean, since the map admits no nulls.
     */
    val autoBind: Boolean
        get() = values["autoBind"] as Boolean

    /**
     * Version first, then autoBind. parseParameter reads them in this same order.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldAutoBind(ostream, state, autoBind)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldAutoBind(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    override fun toString(): String = "reqAutoOpenOrdersRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 15

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqAutoOpenOrdersRequest {
            // The map admits no nulls, and both read hooks return non-null values.
            val m = linkedMapOf<String, Any>()
            m["version"] = readFieldVersion(istream)
            m["autoBind"] = readFieldAutoBind(istream)
            return ReqAutoOpenOrdersRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldAutoBind(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

    }
}
