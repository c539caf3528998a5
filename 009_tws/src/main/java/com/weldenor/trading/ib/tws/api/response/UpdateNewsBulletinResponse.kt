/*
 * Models the news bulletin message with id 14 and converts it between stream fields and an object.
 * The companion Parser reads five fields in a fixed order, writeParameter writes them back in that
 * same order so a parsed message re-serializes field for field, and toString renders them for
 * logging.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

class UpdateNewsBulletinResponse(
    val version: Int,
    val msgId: Int,
    val msgType: Int,
    val message: String,
    val originatingExchange: String?
) : TwsResponse {
    /**
     * Naming the companion lets the instance getter reuse Parser.messageId, so parsing and writing
     * report one id.
     */
    companion object Parser : TwsResponse.Parser {
        override val messageId: Int
            get() = 14

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): UpdateNewsBulletinResponse {
            // This read order must mirror writeParameter; reordering either side breaks round
            // trips. countOfBytes and state are not consulted here.
            val version = istream.readIntNotNull()
            val msgId = istream.readIntNotNull()
            val msgType = istream.readIntNotNull()
            val message = istream.readStringNotNull()
            // Only the exchange may be absent: readString permits null, unlike the NotNull readers
            // above.
            val originatingExchange = istream.readString()

            return UpdateNewsBulletinResponse(version, msgId, msgType, message, originatingExchange)
        }
    }

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(msgId)
        ostream.writeInt(msgType)
        ostream.writeString(message)
        ostream.writeString(originatingExchange)
    }

    override fun toString(): String {
        val buf = StringBuilder()
        buf.append("updateNewsBulletin(")
        buf.append("version = ${version}, ")
        buf.append("msgId = ${msgId}, ")
        buf.append("msgType = ${msgType}, ")
        // The string fields pass through toSourceCode, while the ints are appended directly.
        buf.append("message = ${toSourceCode(message)}, ")
        buf.append("originatingExchange = ${toSourceCode(originatingExchange)}")
        buf.append(")")
        return buf.toString()
    }
}
