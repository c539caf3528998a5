/*
 * Represents an error or notice message from the TWS connection and converts it to and from its
 * wire forms. ProtobufParser decodes the protobuf-encoded message 204 with kotlinx ProtoBuf, while
 * Parser reads the field-by-field message 4, whose layout depends on the negotiated
 * state.apiVersion. Both parsers update state.secDefConnected when the request id is -1.
 * writeParameter emits the field layout that Parser reads, using the same version thresholds, so
 * state.apiVersion must be set before any parse or write.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.protobuf.ProtoBuf
import kotlinx.serialization.protobuf.ProtoNumber

class ErrorMessageResponse(
    val version: Int = 2,
    val requestId: Int? = null,
    val errorCode: Int? = null,
    val errorMessage: String,
    val advancedOrderRejectJson: String? = null,
    val errorTime: Instant? = null,
) : TwsResponse {

    /**
     * Takes the legacy Parser's id (4) even when the object was built by ProtobufParser.
     */
    override val messageId = Parser.messageId

    object ProtobufParser : TwsResponse.Parser {

        override val messageId = 204

        /**
         * The ProtoNumber tags must match the sender's schema; every field is nullable with a
         * default, so absent fields decode to null.
         */
        @Serializable
        private data class Payload(
            @ProtoNumber(1) val id: Int? = null,
            @ProtoNumber(2) val errorTime: Long? = null,
            @ProtoNumber(3) val errorCode: Int? = null,
            @ProtoNumber(4) val errorMsg: String? = null,
            @ProtoNumber(5) val advancedOrderRejectJson: String? = null,
        )

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): ErrorMessageResponse {
            /**
             * Reads exactly countOfBytes bytes, the whole message body, before decoding.
             */
            val bytes = istream.readByteArray(countOfBytes)
            val payload = ProtoBuf.decodeFromByteArray(Payload.serializer(), bytes)
            val id = payload.id
            /**
             * A missing error code becomes 0.
             */
            val errorCode = payload.errorCode ?: 0
            /**
             * A timestamp of 0 counts as absent and yields a null errorTime.
             */
            val errorTime = payload.errorTime?.takeIf { it != 0L }?.let { Instant.ofEpochMilli(it) }
            if (id != null && id == -1) {
                // 2157 / 2158 report the sec-def connection going down / coming back
                when (errorCode) {
                    2157 -> state.secDefConnected = false
                    2158 -> state.secDefConnected = true
                    else -> {}
                }
            }
            /**
             * Version is fixed at 2; a missing message becomes an empty string and an empty reject
             * JSON becomes null.
             */
            return ErrorMessageResponse(
                2,
                id,
                errorCode,
                Parser.decodeUnicodeEscapedString(payload.errorMsg) ?: "",
                payload.advancedOrderRejectJson?.takeIf { it.isNotEmpty() },
                errorTime,
            )
        }
    }

    object Parser : TwsResponse.Parser {

        override val messageId = 4

        // Replaces every backslash-u escape followed by four hex digits with the character it encodes.
        internal fun decodeUnicodeEscapedString(str: String?): String? {
            if (str == null) {
                return null
            }
            var v: String = str
            try {
                while (true) {
                    // Find the index of "\\u" in the string
                    val escapeIndex = v.indexOf("\\u")
                    // Check if there are at least 6 more characters after the index
                    if (escapeIndex != -1 && v.length - escapeIndex >= 6) {
                        // Extract the next 6 characters from the string
                        val escapeString = v.substring(escapeIndex, escapeIndex + 6)
                        // Replace "\\u" with an empty string and convert the remaining hexadecimal string to a character
                        val hexVal = escapeString.replace("\\u", "").toInt(16)
                        // Replace the extracted characters with the corresponding character
                        v = v.replace(escapeString, hexVal.toChar().toString())
                    } else {
                        // If there are not enough characters left, return the string as is
                        break
                    }
                }
            } catch (ex: java.lang.NumberFormatException) {
                // malformed escape: keep what has been decoded so far
            }
            return v
        }

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): ErrorMessageResponse {
            // Throws if the API version has not been negotiated yet.
            val apiVersion = state.apiVersion!!
            val hasErrorTime = apiVersion >= TwsApiVersion.MIN_SERVER_VER_ERROR_TIME
            // From the error-time server version onward no version field is sent, so it is taken
            // as 2.
            val v = if (hasErrorTime) 2 else istream.readIntNotNull()
            // Below version 2 the message holds only the text.
            if (v < 2) {
                val msg = istream.readStringNotNull()
                return ErrorMessageResponse(v, null, null, msg)
            }

            // The id may be read as null, so the -1 check below guards for it.
            val id = istream.readInt()
            val errorCode = istream.readIntNotNull()
            val errorMsg =
                if (apiVersion < TwsApiVersion.MIN_SERVER_VER_ENCODE_MSG_ASCII7)
                    istream.readStringNotNull()
                else
                    decodeUnicodeEscapedString(
                        istream.readStringNotNull(),
                    )!!
            val advancedOrderRejectJson =
                if (apiVersion < TwsApiVersion.MIN_SERVER_VER_ADVANCED_ORDER_REJECT)
                    null
                else
                    decodeUnicodeEscapedString(
                        istream.readString(),
                    )
            // The epoch-millisecond field is present only when the error-time version was reached.
            val errorTime =
                if (hasErrorTime) Instant.ofEpochMilli(
                    istream.readLongNotNull(),
                ) else null

            if (id != null && id == -1) {
                // 2157 / 2158 report the sec-def connection going down / coming back
                when (errorCode) {
                    2157 -> state.secDefConnected =
                        false
                    2158 -> state.secDefConnected =
                        true
                }
            }

            return ErrorMessageResponse(
                v,
                id,
                errorCode,
                errorMsg,
                advancedOrderRejectJson,
                errorTime,
            )
        }
    }

    override suspend fun writeParameter(
        ostream: TwsOutputStream,
        state: TwsCommunicationState,
    ) {
        // write protocol version
        val errorTime = state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_ERROR_TIME
        // Writes the version field only below the error-time threshold, matching what Parser reads
        // at its version step.
        if (!errorTime) {
            ostream.writeInt(version)
        }

        // Version below 2 writes only the text; requestId, errorCode and the later fields are not
        // sent.
        if (version < 2) {
            ostream.writeString(errorMessage)
        } else {
            ostream.writeInt(requestId)
            // errorCode must be non-null for version 2 or later, or this throws.
            ostream.writeInt(errorCode!!)
            ostream.writeString(errorMessage)
            if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_ADVANCED_ORDER_REJECT) {
                ostream.writeString(advancedOrderRejectJson)
            }
            if (errorTime) {
                ostream.writeLong(this.errorTime?.toEpochMilli())
            }
        }
    }

    /**
     * Leaves out version; advancedOrderRejectJson is rendered through toSourceCode.
     */
    override fun toString() = "errorMessage(" +
        "requestId = $requestId, " +
        "errorCode = $errorCode, " +
        "errorMessage = \"$errorMessage\"" +
        ", advancedOrderRejectJson = ${advancedOrderRejectJson.toSourceCode()}" +
        ", errorTime = $errorTime" +
        ")"
}
