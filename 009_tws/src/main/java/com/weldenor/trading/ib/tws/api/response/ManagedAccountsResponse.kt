/*
 * Converts the managed-accounts response between a list of account entries and one comma-joined
 * string, both on the field-based stream and from a protobuf payload. writeFieldAccountsList
 * produces the string, Parser reads it back from the stream, and ProtobufParser decodes a given
 * byte count into the same class. Both readers drop empty pieces, so a trailing comma or an empty
 * string adds no entries.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import generated.com.xorrus.trading.ib.tws.api.response.GeneratedManagedAccountsResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

class ManagedAccountsResponse : generated.com.xorrus.trading.ib.tws.api.response.GeneratedManagedAccountsResponse {
    constructor(values: Map<String, Any>) : super(values)
    /**
     * Wraps the list in the values map with version 1 and hands it to the map constructor.
     */
    constructor(accountsList: List<GeneratedManagedAccountsResponse.DataAccountsList>) : this(
        mapOf(
            "version" to 1,
            "accountsList" to accountsList
        )
    )

    /**
     * Takes the id from Parser, so writing and stream parsing use the same id.
     */
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeFieldAccountsList(
        ostream: TwsOutputStream,
        state: TwsCommunicationState,
        value: List<GeneratedManagedAccountsResponse.DataAccountsList>
    ) {
        when (value.size) {
            0 ->
                ostream.writeString("")
            // One account is written bare; for example, two accounts A and B become "A,B,".
            1 ->
                ostream.writeString(value.first().account)
            else ->
                // Several accounts are written comma-separated, with a trailing comma
                ostream.writeString(value.joinToString(",", postfix = ",") { it.account })
        }
    }

    object Parser : generated.com.xorrus.trading.ib.tws.api.response.GeneratedManagedAccountsResponse.GeneratedParser() {
        override suspend fun readFieldAccountsList(istream: TwsInputStream): List<GeneratedManagedAccountsResponse.DataAccountsList> {
            // A null string gives an empty list; "A,B," splits into A, B and "", and the empty
            // piece is dropped.
            return istream.readString()?.split(",")?.filter { it.isNotEmpty() }?.map { stringAccount -> GeneratedManagedAccountsResponse.DataAccountsList(stringAccount) } ?: listOf()
        }
    }

    object ProtobufParser : TwsResponse.Parser {
        override val messageId: Int
            get() = 215

        @Serializable
        private data class Payload(
            @ProtoNumber(1)
            val accountsList: String? = null
        )

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): ManagedAccountsResponse {
            /**
             * Reads exactly countOfBytes, so the stream is left at the start of the next message.
             */
            val bytes = istream.readByteArray(countOfBytes)
            val payload = ProtoBuf.decodeFromByteArray(Payload.serializer(), bytes)
            return ManagedAccountsResponse(
                payload.accountsList
                    ?.split(",")
                    ?.filter { it.isNotEmpty() }
                    ?.map { GeneratedManagedAccountsResponse.DataAccountsList(it) }
                    ?: emptyList()
            )
        }
    }
}
