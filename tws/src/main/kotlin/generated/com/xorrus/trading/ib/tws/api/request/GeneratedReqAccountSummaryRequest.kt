/*
 * Turns an account summary request into wire fields and back. writeParameter sends version,
 * requestId, group and tags through one open hook each, and GeneratedParser.parseParameter reads
 * the same four, in the same order, into a map that backs the new ReqAccountSummaryRequest. The
 * getters read that shared map. A subclass that changes a hook on one side must change the other
 * side to match, or every later field is read from the wrong place in the stream.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqAccountSummaryRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ReqAccountSummaryRequest] (message id 62): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedReqAccountSummaryRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * The cast fails if the key is absent or holds null, because the map type allows nulls but Int
     * does not.
     */
    val version: Int
        get() = values["version"] as Int

    val requestId: Int
        get() = values["requestId"] as Int

    /**
     * A missing key or a null value reads as null here rather than failing, since the cast is to a
     * nullable type.
     */
    val group: String?
        get() = values["group"] as String?

    val tags: String?
        get() = values["tags"] as String?

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // This call order is the wire order and must match parseParameter step for step.
        writeFieldVersion(ostream, state, version)
        writeFieldRequestId(ostream, state, requestId)
        writeFieldGroup(ostream, state, group)
        writeFieldTags(ostream, state, tags)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldRequestId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * The state is passed so that an override can vary the output; this base writer ignores it.
     */
    open suspend fun writeFieldGroup(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldTags(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Entries print in the map's iteration order. For a parsed map this is wire order, so
     * version=1, requestId=9, group=All, tags=X gives "reqAccountSummaryRequest(version=1,
     * requestId=9, group=All, tags=X)".
     */
    override fun toString(): String = "reqAccountSummaryRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 62

        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqAccountSummaryRequest {
            // The linked map keeps insertion order, so toString shows fields as they were read.
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["requestId"] = readFieldRequestId(istream)
            m["group"] = readFieldGroup(istream)
            m["tags"] = readFieldTags(istream)
            return ReqAccountSummaryRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldRequestId(istream: TwsInputStream): Int = istream.readIntNotNull()

        /**
         * A null from the stream is stored as is, which the nullable group getter accepts.
         */
        open suspend fun readFieldGroup(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldTags(istream: TwsInputStream): String? = istream.readString()

    }
}
