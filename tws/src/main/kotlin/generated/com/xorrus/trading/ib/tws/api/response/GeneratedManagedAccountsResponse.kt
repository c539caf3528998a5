package generated.com.xorrus.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.ManagedAccountsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Base of [ManagedAccountsResponse] (message id 15): the fields in wire order, each read and written through an
 * overridable hook. Fields that travel only from a server version on, or only for some values of the fields
 * before them, are skipped on both sides alike.
 */
abstract class GeneratedManagedAccountsResponse(val values: Map<String, Any>) : TwsResponse {

    val version: Int
        get() = values["version"] as Int

    /**
     * The cast is unchecked for the element type, so an element of another type fails only where
     * it is used.
     */
    val accountsList: List<DataAccountsList>
        get() = values["accountsList"] as List<DataAccountsList>

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        writeFieldVersion(ostream, state, version)
        writeFieldAccountsList(ostream, state, accountsList)
    }

    open suspend fun writeFieldVersion(ostream: TwsOutputStream, state: TwsCommunicationState, value: Int) {
        ostream.writeInt(value)
    }

    /**
     * The encoding of the list is left to the subclass and must be the exact counterpart of
     * readFieldAccountsList.
     */
    abstract suspend fun writeFieldAccountsList(ostream: TwsOutputStream, state: TwsCommunicationState, value: List<DataAccountsList>)

    override fun toString(): String = "managedAccountsResponse(${values.entries.joinToString(", ") { "${it.key}=${it.value}" }})"

    data class DataAccountsList(val account: String)

    abstract class GeneratedParser : TwsResponse.Parser {
        override val messageId: Int
            get() = 15

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): ManagedAccountsResponse {
            // The map takes no nulls, so every read hook must return a value.
            val m = linkedMapOf<String, Any>()
            m["version"] = readFieldVersion(istream)
            m["accountsList"] = readFieldAccountsList(istream)
            return ManagedAccountsResponse(m)
        }

        open suspend fun readFieldVersion(istream: TwsInputStream): Int = istream.readIntNotNull()

        /**
         * Must consume exactly the fields that writeFieldAccountsList writes, or every later field
         * is read out of place.
         */
        abstract suspend fun readFieldAccountsList(istream: TwsInputStream): List<DataAccountsList>

    }
}
