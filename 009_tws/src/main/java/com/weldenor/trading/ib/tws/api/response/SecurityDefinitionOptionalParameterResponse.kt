package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.fromTwsToLocalDate
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * The EWrapper.securityDefinitionOptionalParameter() callback is triggered in response to a reqSecDefOptParams() request.
 * request id - The ID chosen for the request.
 * exchange - The exhange on which the returned options are trading.
 *            Can be set to an empty string "" for all exchanges.
 * underlyingConId - The conID of the undelying security.
 * multiplier - The option's multiplier.
 * expirations - A list of the expirations for the options of this underlying on this exchange.
 * strikes - A list of the possible strikes for options of this underlying on this exchange.
 */
class SecurityDefinitionOptionalParameterResponse(
  override val requestId: Int,
  val exchange         : String,
  val underlyingConId  : Int,
  val tradingClass     : String,
  val multiplier       : String,
  val lastTradingDates : List<LocalDate>,
  val strikes          : List<XBigNum>,
) : TwsResponseWithRequestId {

  object Parser : TwsResponse.Parser {

    /**
     * Incoming messages with id 75 are routed to this parser; the response reports the same id
     * when written.
     */
    override val messageId = 75

    override suspend fun parseParameter(
      countOfBytes: Int,
      istream: TwsInputStream,
      state: TwsCommunicationState,
    ): SecurityDefinitionOptionalParameterResponse {

      // Fields are read in wire order; writeParameter emits them in the same sequence, so any
      // change here must be mirrored there.
      val requestId = istream.readIntNotNull()
      val exchange = istream.readStringNotNull()
      val underlyingConId = istream.readIntNotNull()
      val tradingClass = istream.readStringNotNull()
      val multiplier = istream.readStringNotNull()

      // Each list is sent as a count followed by that many entries, so the count must be read
      // before its items and the two lists must be read in this order.
      val datesSize = istream.readIntNotNull()
      val expirations = ArrayList<LocalDate>()
      repeat(datesSize) {
        expirations.add(istream.readStringNotNull().fromTwsToLocalDate())
      }

      val strikeSize  = istream.readIntNotNull()
      val strikes     = ArrayList<XBigNum>()
      repeat(strikeSize) {
        strikes.add(istream.readDecimalNotNull())
      }

      return SecurityDefinitionOptionalParameterResponse(
        requestId,

        exchange,
        underlyingConId,
        tradingClass,
        multiplier,

        expirations,
        strikes
      )
    }
  }

  override val messageId: Int = Parser.messageId

  override suspend fun writeParameter(
    ostream: TwsOutputStream,
    state: TwsCommunicationState,
  ) {
    ostream.writeInt(requestId)
    ostream.writeStringNotNull(exchange)
    ostream.writeInt(underlyingConId)
    ostream.writeString(tradingClass)
    ostream.writeString(multiplier)

    // The size precedes the dates so a reader knows how many strings follow; it must match the
    // number of forEach writes.
    ostream.writeInt(lastTradingDates.size)
    // dates are written as yyyyMMdd
    lastTradingDates.forEach { ld ->
      ostream.writeString(
        buildString {
          // Year is appended unpadded; month and day get a leading zero below 10, so 2024-03-07
          // becomes "20240307" and the string stays eight characters for four-digit years.
          append(ld.year)
          ld.month.number.let { month ->
            if (month < 10) { append("0") }
            append(month)
          }
          ld.day.let { dayOfMonth ->
            if (dayOfMonth < 10) { append("0") }
            append(dayOfMonth)
          }
        }
      )
    }

    // Strikes use the same count-then-items layout as the dates, placed after them.
    ostream.writeInt(strikes.size)
    strikes.forEach { s ->
      ostream.writeDecimal(s)
    }
  }

  override fun toString(): String = buildString {
    append("securityDefinitionOptionalParameter(")
    append("requestId = $requestId, ")
    // toSourceCode renders the string fields in quoted form, so an empty exchange stays visible in
    // the output.
    append("exchange = ${exchange.toSourceCode()}, ")
    append("underlyingConId = $underlyingConId, ")
    append("tradingClass = ${tradingClass.toSourceCode()}, ")
    append("multiplier = ${multiplier.toSourceCode()}, ")
    append("lastTradingDates = [${lastTradingDates.joinToString()}], ")
    append("strikes = [${strikes.joinToString()}])")
  }
}
