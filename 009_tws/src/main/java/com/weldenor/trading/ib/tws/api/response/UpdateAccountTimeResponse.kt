/*
 * Represents message 8, an account time update. The nested Parser reads a required version int and
 * then a nullable time string, and writeParameter writes the same two fields in the same order, so
 * parsing and writing mirror each other.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode
import kotlinx.datetime.LocalTime

class UpdateAccountTimeResponse(
    val version: Int,
    val time: String?
) : TwsResponse {

    object Parser : TwsResponse.Parser {
        override val messageId: Int = 8

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): UpdateAccountTimeResponse {
            val version = istream.readIntNotNull()
            val time = istream.readString()
            return UpdateAccountTimeResponse(version, time)
        }
    }

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeString(time)
    }

    /**
     * Parses the time string into a kotlinx LocalTime again on each access. Null stays null, and
     * text that is not in ISO time form makes LocalTime.parse throw.
     */
    val timeAsLocalTime: LocalTime?
        get() = time?.let { LocalTime.parse(it) }

    override fun toString() = "updateAccountTime(version = $version, time = ${time.toSourceCode()})"

}
