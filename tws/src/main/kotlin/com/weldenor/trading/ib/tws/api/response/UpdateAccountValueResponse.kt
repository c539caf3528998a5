/*
 * Carries one account key/value pair with its currency and account name, read by the Parser and
 * written by writeParameter in the same field order. The message's own version field, not the API
 * version, decides whether the account name travels. A message parsed with version 1 therefore
 * holds a null accountName and is written back without it.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/** One account value (message id 6) sent while account updates are subscribed. */
class UpdateAccountValueResponse(
    val version: Int = 2,
    val key: String?,
    val value: String?,
    val currency: String?,
    val accountName: String?,
) : TwsResponse {

    override val messageId: Int get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // The version goes out first because the receiver needs it to know whether an account name
        // follows.
        ostream.writeInt(version)
        ostream.writeString(key)
        ostream.writeString(value)
        ostream.writeString(currency)
        if (version >= 2) ostream.writeString(accountName)
    }

    override fun toString(): String =
        "updateAccountValue(key = $key, value = $value, currency = $currency, accountName = $accountName)"

    object Parser : TwsResponse.Parser {
        override val messageId: Int get() = 6

        override suspend fun parseParameter(countOfBytes: Int, istream: TwsInputStream, state: TwsCommunicationState): UpdateAccountValueResponse {
            val version = istream.readIntNotNull()
            val key = istream.readString()
            val value = istream.readString()
            val currency = istream.readString()
            // Example: version 1 reads three strings, and version 2 or higher reads four.
            val accountName = if (version >= 2) istream.readString() else null
            return UpdateAccountValueResponse(version, key, value, currency, accountName)
        }
    }
}
