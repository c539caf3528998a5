package generated.com.xorrus.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.FaRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [FaRequest] (message id 18): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedFaRequest(val values: Map<String, Any?>) : TwsRequest {

    val version: Int
        get() = values["version"] as Int

    /**
     * Throws if the key is missing or not an Int. No range check is made on either side.
     */
    val faDataType: Int
        get() = values["faDataType"] as Int

    /**
     * version goes before faDataType, with no server-version gate. Swapping them would need the
     * same swap in parseParameter.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldFaDataType(ostream, state, faDataType)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldFaDataType(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * E.g. faRequest(version=1, faDataType=2).
     */
    override fun toString(): String = "faRequest(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsRequest.Parser {
        override val messageId: Int
            get() = 18

        /**
         * Reads two ints after message id 18, in the order writeParameter sends them.
         */
        override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): FaRequest {
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["faDataType"] = readFieldFaDataType(istream)
            return FaRequest(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        open suspend fun readFieldFaDataType(istream: TwsInputStream): Int = istream.readIntNotNull()

    }
}
