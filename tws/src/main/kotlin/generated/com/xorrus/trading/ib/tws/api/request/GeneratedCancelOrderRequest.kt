/*
 * Converts the order-cancel request to and from a map of named values, with a field layout that
 * depends on the negotiated API version. writeParameter fetches typed values from the map and
 * routes each through an overridable write hook. The nested parser reads the same sequence into an
 * insertion-ordered map. Both sides compute the same version gates, so the writer and the parser
 * must keep identical thresholds and order. Below 192 the message leads with a version number;
 * from 192 that number is dropped and three more fields are appended.
 */
package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelOrderRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [CancelOrderRequest] (message id 4): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedCancelOrderRequest(val values: Map<String, Any?>) : TwsRequest {

    /**
     * This is a non-null cast, so the key must be present, which holds only for messages handled
     * under an API version below 192. The writer reads it only in that range.
     */
    val version: Int
        get() = values["version"] as Int

    val id: Int
        get() = values["id"] as Int

    /**
     * The nullable getters accept a missing key, because a null from the map casts to String? or
     * Int? without error. This matters for requests parsed under older API versions, where those
     * keys are never set.
     */
    val manualOrderCancelTime: String?
        get() = values["manualOrderCancelTime"] as String?

    val extOperator: String?
        get() = values["extOperator"] as String?

    val externalUserId: String?
        get() = values["externalUserId"] as String?

    val m_manualOrderIndicator: Int?
        get() = values["m_manualOrderIndicator"] as Int?

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // With no known API version the newest layout is assumed: no version field, and all later
        // fields present.
        val sv = state.apiVersion ?: Int.MAX_VALUE
        val m = values
        // Example: at apiVersion 170 the fields written are version, id and manualOrderCancelTime.
        // At 192 they are id, manualOrderCancelTime, extOperator, externalUserId and
        // m_manualOrderIndicator.
        if (sv < 192) writeFieldVersion(ostream, state, version)
        writeFieldId(ostream, state, id)
        if (sv >= 169) writeFieldManualOrderCancelTime(ostream, state, manualOrderCancelTime)
        if (sv >= 192) writeFieldExtOperator(ostream, state, extOperator)
        if (sv >= 192) writeFieldExternalUserId(ostream, state, externalUserId)
        if (sv >= 192) writeFieldM_manualOrderIndicator(ostream, state, m_manualOrderIndicator)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldId(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldManualOrderCancelTime(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldExtOperator(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    open suspend fun writeFieldExternalUserId(ostream: TwsOutputStream, state: TwsCommunicationState, value: String?) {
        ostream.writeString(value)
    }

    /**
     * Unlike the non-null int hooks above, this one takes a nullable Int and passes it straight to
     * the stream's int writer.
     */
    open suspend fun writeFieldM_manualOrderIndicator(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int?) {
        ostream.writeInt(value)
    }

    override fun toString(): String = "cancelOrderRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 4

        /**
         * Mirrors writeParameter gate by gate, so fields that are absent for this version never
         * appear as keys in the map.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): CancelOrderRequest {
            val sv = state.apiVersion ?: Int.MAX_VALUE
            val m = linkedMapOf<String, Any?>()
            if (sv < 192) m["version"] = readFieldVersion(istream)
            m["id"] = readFieldId(istream)
            if (sv >= 169) m["manualOrderCancelTime"] = readFieldManualOrderCancelTime(istream)
            if (sv >= 192) m["extOperator"] = readFieldExtOperator(istream)
            if (sv >= 192) m["externalUserId"] = readFieldExternalUserId(istream)
            if (sv >= 192) m["m_manualOrderIndicator"] = readFieldM_manualOrderIndicator(istream)
            return CancelOrderRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldId(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldManualOrderCancelTime(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldExtOperator(istream: TwsInputStream): String? = istream.readString()

        open suspend fun readFieldExternalUserId(istream: TwsInputStream): String? = istream.readString()

        /**
         * Uses the nullable read, so the parsed value may be null, which matches the nullable
         * getter.
         */
        open suspend fun readFieldM_manualOrderIndicator(istream: TwsInputStream): Int? = istream.readInt()

    }
}
