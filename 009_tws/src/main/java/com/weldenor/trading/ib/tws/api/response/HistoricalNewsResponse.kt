/*
 * Represents one historical news headline tied to a request id, exchanged with TWS as message 86.
 * The Parser reads the request id, timestamp text, provider code, article id and headline in that
 * order, and converts the timestamp with the WITH_DOT_ZERO format. writeParameter writes the same
 * five fields back in that order, using the same format. toString formats the timestamp with
 * DEFAULT instead, for display only.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toLocalDateTime
import com.weldenor.trading.ib.tws.api.toTwsString

import kotlinx.datetime.LocalDateTime

public class HistoricalNewsResponse(
    override val requestId: Int,
    val timestamp: LocalDateTime,
    val providerCode: String,
    val articleId: String,
    val headline: String
) : TwsResponseWithRequestId {

    override val messageId get(): Int = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(requestId)
        // This uses WITH_DOT_ZERO, the same format parseParameter converts with, so the written
        // text has the shape the parser expects.
        ostream.writeString(timestamp.toTwsString(TwsLocalDateTimeFormat.WITH_DOT_ZERO))
        ostream.writeString(providerCode)
        ostream.writeString(articleId)
        ostream.writeString(headline)
    }

    override fun toString(): String {
        return buildString {
            append("historicalNews(")
            append("requestId = $requestId, ")
            append("timestamp = \"${timestamp.toTwsString(TwsLocalDateTimeFormat.DEFAULT)}\", ")
            append("providerCode = \"$providerCode\", ")
            append("articleId = \"$articleId\", ")
            append("headline = \"$headline\")")
        }
    }

    object Parser : TwsResponse.Parser {
        override val messageId get(): Int = 86

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): HistoricalNewsResponse {
            val requestId = istream.readIntNotNull()
            // The timestamp is kept as raw text here and converted to LocalDateTime only when the
            // response is constructed below.
            val timestamp = istream.readStringNotNull()
            val providerCode = istream.readStringNotNull()
            val articleId = istream.readStringNotNull()
            val headline = istream.readStringNotNull()
            return HistoricalNewsResponse(
                requestId,
                timestamp.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DOT_ZERO),
                providerCode,
                articleId,
                headline
            )
        }
    }

}
