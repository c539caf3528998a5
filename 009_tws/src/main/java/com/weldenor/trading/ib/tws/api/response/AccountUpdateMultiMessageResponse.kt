/*
 * Models one account-update message tied to a request id and moves it to and from the TWS stream.
 * Parser.parseParameter reads a version int it discards, then the fields in a fixed order.
 * writeParameter writes that same order, so the two methods must change together. toString prints
 * every field through toSourceCode.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class AccountUpdateMultiMessageResponse(override val requestId: Int, val account: String, val modelCode: String?, val key: String, val value: String?, val currency: String?) : TwsResponseWithRequestId {
    /**
     * Delegates to Parser so an instance and its parser report the same id.
     */
    override val messageId: Int
        get() = Parser.messageId

    object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 73

        /**
         * countOfBytes is not used; fields are consumed strictly in sequence.
         */
        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): AccountUpdateMultiMessageResponse {
            // leading version field, not kept
            istream.readIntNotNull()
            val requestId = istream.readIntNotNull()
            val account = istream.readStringNotNull()
            // modelCode, value and currency may come back null, while account and key use NotNull
            // reads.
            val modelCode = istream.readString()
            val key = istream.readStringNotNull()
            val value = istream.readString()
            val currency = istream.readString()
            return AccountUpdateMultiMessageResponse(requestId, account, modelCode, key, value, currency)
        }
    }

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Version field; the parser skips it, so this value does not survive a round trip.
        ostream.writeInt(1)
        ostream.writeInt(requestId)
        ostream.writeStringNotNull(account)
        ostream.writeString(modelCode)
        ostream.writeStringNotNull(key)
        ostream.writeString(value)
        ostream.writeString(currency)
    }

    /**
     * Nullable fields also go through toSourceCode.
     */
    override fun toString() = buildString {
        append("accountUpdateMultiMessage(")
        append("requestId = $requestId, ")
        append("account = ${account.toSourceCode()}, ")
        append("modelCode = ${modelCode.toSourceCode()}, ")
        append("key = ${key.toSourceCode()}, ")
        append("value = ${value.toSourceCode()}, ")
        append("currency = ${currency.toSourceCode()})")
    }
}
