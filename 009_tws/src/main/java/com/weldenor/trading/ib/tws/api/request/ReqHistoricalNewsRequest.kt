/*
 * Encodes and decodes the historical-news request (message 86) for the TWS wire protocol.
 * writeParameter and Parser.parseParameter mirror each other field by field: request id, contract
 * id, provider codes joined by '+', optional start and end times, result count, and, for newer
 * servers, an origins string. Both sides read the negotiated apiVersion from the shared state.
 * That version must already be set and at least the historical-news minimum.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toLocalDateTime
import com.weldenor.trading.ib.tws.api.toTwsString

import kotlinx.datetime.LocalDateTime

class ReqHistoricalNewsRequest(
  val requestId: Int,
  val conId: Int,
  val providerCodes: List<String>,
  val startDateTime: LocalDateTime?,
  val endDateTime: LocalDateTime?,
  val totalResults: Int
) : TwsRequest {
  override val messageId: Int
    get() = Parser.messageId

  override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
    // The !! throws if no version has been negotiated yet, and require throws
    // IllegalArgumentException when the server is older than the minimum.
    require(state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_REQ_HISTORICAL_NEWS)
    ostream.writeInt(requestId)
    ostream.writeInt(conId)
    // Join provider codes with + delimiter
    ostream.writeString(providerCodes.joinToString("+"))
    // A null date is written as a null string, which the parser maps back to a null LocalDateTime.
    ostream.writeString(startDateTime?.toTwsString(TwsLocalDateTimeFormat.WITH_DOT_ZERO))
    ostream.writeString(endDateTime?.toTwsString(TwsLocalDateTimeFormat.WITH_DOT_ZERO))
    ostream.writeInt(totalResults)
    // The reader skips this slot under the same version check, so the field order here must stay
    // identical to parseParameter.
    if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_NEWS_QUERY_ORIGINS) {
      // news query origins are always sent empty
      ostream.writeString(null)
    }
  }

  override fun toString() = buildString {
    append("reqHistoricalNews(")
    append("conId = $conId, ")
    append("providerCodes = [${providerCodes.joinToString { "\"$it\"" }}], ")
    if (startDateTime != null) {
      append("startDateTime = \"${startDateTime.toTwsString(TwsLocalDateTimeFormat.WITH_DOT_ZERO)}\", ")
    } else {
      append("startDateTime = null, ")
    }
    if (endDateTime != null) {
      append("endDateTime = \"${endDateTime.toTwsString(TwsLocalDateTimeFormat.WITH_DOT_ZERO)}\", ")
    } else {
      append("endDateTime = null, ")
    }
    append("totalResults = $totalResults)")
  }

  object Parser : TwsRequest.Parser {
    override suspend fun parseParameter(istream: TwsInputStream, state: TwsCommunicationState): ReqHistoricalNewsRequest {
      // The same version checks as writeParameter keep the read order in step with what was
      // written.
      require(state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_REQ_HISTORICAL_NEWS)
      val requestId = istream.readIntNotNull()
      val conId = istream.readIntNotNull()
      // Split provider codes by + delimiter
      val providerCodes = istream.readStringNotNull().split('+')
      // Dates use the WITH_DOT_ZERO format on both sides, so a written time parses back to the
      // same value.
      val startDateTime = istream.readString()?.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DOT_ZERO)
      val endDateTime = istream.readString()?.toLocalDateTime(TwsLocalDateTimeFormat.WITH_DOT_ZERO)
      val totalResults = istream.readIntNotNull()

      if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_NEWS_QUERY_ORIGINS) {
        // news query origins are read and ignored
        istream.readString()
      }

      return ReqHistoricalNewsRequest(requestId, conId, providerCodes, startDateTime, endDateTime, totalResults)
    }

    /**
     * The outer messageId delegates here, so the writer and the parser share this single value.
     */
    override val messageId: Int
      get() = 86
  }
}
