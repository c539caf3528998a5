package generated.com.xorrus.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.AccountDownloadEndResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [AccountDownloadEndResponse] (message id 54): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedAccountDownloadEndResponse(val values: Map<String, Any?>) : TwsResponse {

    /**
     * A missing key or a value of another type throws when the field is read, not when the
     * response is built.
     */
    val version: Int
        get() = values["version"] as Int

    val accountName: String
        get() = values["accountName"] as String

    /**
     * The write order must match the read order in parseParameter, because the wire carries no
     * field names.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldAccountName(ostream, state, accountName)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    open suspend fun writeFieldAccountName(ostream: TwsOutputStream, state: TwsCommunicationState, value: String) {
        ostream.writeString(value)
    }

    override fun toString(): String = "accountDownloadEndResponse(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    abstract class GeneratedParser : TwsResponse.Parser {
        override val messageId: Int
            get() = 54

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): AccountDownloadEndResponse {
            // linkedMapOf keeps insertion order, so toString shows the fields as they arrived.
            val m = linkedMapOf<String, Any?>()
            m["version"] = readFieldVersion(istream)
            m["accountName"] = readFieldAccountName(istream)
            return AccountDownloadEndResponse(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        /**
         * A null string on the wire becomes "", so the accountName getter's cast never meets null.
         */
        open suspend fun readFieldAccountName(istream: TwsInputStream): String = istream.readString().orEmpty()

    }
}
