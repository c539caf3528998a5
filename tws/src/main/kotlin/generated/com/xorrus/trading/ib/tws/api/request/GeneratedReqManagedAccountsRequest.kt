package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqManagedAccountsRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqManagedAccountsRequest] (message id 17): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqManagedAccountsRequest(val values: Map<String, Any>) : TwsRequest {

    /**
     * A missing key or a non-Int value throws when this is read.
     */
    val version: Int
        get() = values["version"] as Int

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The body is the single version field.
        writeFieldVersion(ostream, state, version)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    override fun toString(): String = "reqManagedAccountsRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 17

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqManagedAccountsRequest {
            // A linked map keeps the read order, so toString prints it.
            val m = linkedMapOf<String, Any>()
            m["version"] = readFieldVersion(istream)
            return ReqManagedAccountsRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
