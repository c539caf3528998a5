/*
 * Converts the cancel-market-depth request to and from a map of named values. writeParameter takes
 * each value through a typed getter and hands it to a per-field write hook. The nested parser
 * reads the same fields in the same order into an insertion-ordered map and wraps that map in the
 * request. Both sides gate the smart-depth flag on the same API version, which keeps their field
 * sequences aligned.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelMktDepthRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [CancelMktDepthRequest] (message id 11): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedCancelMktDepthRequest(val values: Map<String, Any?>) : TwsRequest {

    val version: Int
        get() = values["version"] as Int

    val tickerId: Int
        get() = values["tickerId"] as Int

    /**
     * This getter needs the key to be in values. A request parsed below version 146 has no such
     * key, and casting the missing null to Boolean throws.
     */
    val isSmartDepth: Boolean
        get() = values["isSmartDepth"] as Boolean

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // A connection with no known API version counts as the newest, so every gated field is
        // sent.
        val sv = state.apiVersion ?: Int.MAX_VALUE
        val m = values
        writeFieldVersion(ostream, state, version)
        writeFieldTickerId(ostream, state, tickerId)
        // This threshold must match the parser's. At apiVersion 145 only version and tickerId go
        // out; at 146 or above the flag follows as a third field.
        if (sv >= 146) writeFieldIsSmartDepth(ostream, state, isSmartDepth)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldTickerId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * Override this to change how the flag is encoded; by default it delegates to the stream's
     * boolean writer.
     */
    open suspend fun writeFieldIsSmartDepth(ostream: TwsOutputStream, state: TwsCommunicationState, value: Boolean) {
        ostream.writeBoolean(value)
    }

    override fun toString(): String = "cancelMktDepthRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 11

        /**
         * Fields are read in exactly the order writeParameter emits them, since a mismatch would
         * shift every later field on the stream.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): CancelMktDepthRequest {
            val sv = state.apiVersion ?: Int.MAX_VALUE
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["tickerId"] = readFieldTickerId(istream)
            // When the flag is not read, the map lacks its key instead of holding a default value.
            if (sv >= 146) m["isSmartDepth"] = readFieldIsSmartDepth(istream)
            return CancelMktDepthRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldTickerId(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldIsSmartDepth(istream: TwsInputStream): Boolean = istream.readBooleanNotNull()

    }
}
