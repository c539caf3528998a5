package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.compareTo
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.TickType

/**
 *
 * Fields 	      Type 	    Description
 * Туре          int 	     = 1
 * tickerId 	   int 	     this is request ID, which was used when request market data (symbol, expiration date, etc), helps to know,
 * which request is this tick linked of.
 * field 	       int 	     ID of certain field (BID/ASK/HIGH/LAST etc).
 * price 	       decimal 	 price of the corresponding field
 * size 	       decimal 	 (version >= 2) size of the corresponding field
 * canAutoExecute int 	     (version >= 3) 1 means autoExecute available for this ticker, 0 otherwise.
 * pastLimit 	   boolean 	 When not requested for a market data snapshot, true indicates the bid or ask price from a non-direct feed exchange has passed its specified limit.
 * preOpen 	      boolean 	 True indicates the bid or ask price was received during the exchange's pre-open period, false otherwise.
 *
 * Bits in Data Parameter (for messages: TICK_PRICE ,TICK_SIZE):
 * 0 = canAutoExecute,
 * 1 = bid or ask price from a non-direct feed exchange has passed its specified limit.
 * 2 = The bid or ask price was received during the exchange's pre-open period.
 */
class TickPriceResponse(
    val version: Int,
    override val requestId: Int,
    val tickType: TickType,
    val price: XBigNum?,
    val size: XBigNum?,
    val attribs: TickAttribute,
) : TwsResponseWithRequestId {

  /**
   * Maps a price tick to the tick type that carries its size, e.g. BID gives BID_SIZE. Other price
   * types have no paired size and give UNKNOWN.
   */
  val sizeTickType: TickType
    get() = when (tickType) {
      TickType.BID -> TickType.BID_SIZE
      TickType.ASK -> TickType.ASK_SIZE
      TickType.LAST -> TickType.LAST_SIZE
      TickType.DELAYED_BID -> TickType.DELAYED_BID_SIZE
      TickType.DELAYED_ASK -> TickType.DELAYED_ASK_SIZE
      TickType.DELAYED_LAST -> TickType.DELAYED_LAST_SIZE
      else -> TickType.UNKNOWN
    }

  override val messageId: Int
    get() {
      return Parser.messageId
    }

  override suspend fun writeParameter(
      ostream: TwsOutputStream,
      state: TwsCommunicationState
  ) {
    ostream.writeInt(version)
    ostream.writeInt(requestId)
    ostream.writeInt(tickType.id)
    ostream.writeDecimal(price)
    // Fields are written in the same order and under the same version checks as parseParameter
    // reads them, so a written message parses back to the same values.
    if (version >= 2) ostream.writeDecimal(size)
    if (version >= 3) {
      // Before the past-limit server version only canAutoExecute is encoded, so pastLimit and
      // preOpen are dropped and the mask is 0 or 1. apiVersion must already be set, or the !!
      // throws.
      val attrMask = if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_PAST_LIMIT) {
        (if (attribs.canAutoExecute) CAN_AUTO_EXECUTE_BIT_MASK else 0) or
            (if (attribs.pastLimit) PAST_LIMIT_BIT_POS_MASK else 0) or
            (if (attribs.preOpen) PRE_OPEN_BIT_POS_MASK else 0)
      } else {
        if (attribs.canAutoExecute) CAN_AUTO_EXECUTE_BIT_MASK else 0
      }
      ostream.writeInt(attrMask)
    }
  }

  override fun toString(): String {
    val sb = StringBuilder()

    sb.append("tickPrice(")
    sb.append("version = $version, ")
    sb.append("requestId = $requestId, ")
    sb.append("tickType = $tickType, ")
    sb.append("price = $price, ")
    sb.append("size = $size, ")
    sb.append("canAutoExecute = ${attribs.canAutoExecute}, ")
    sb.append("pastLimit = ${attribs.pastLimit}, ")
    sb.append("preOpen = ${attribs.preOpen}")
    sb.append(")")

    return sb.toString()
  }


  companion object Parser : TwsResponse.Parser {

    override val messageId: Int
      get() {
        return 1
      }

    private const val CAN_AUTO_EXECUTE_BIT_MASK = 0x01
    private const val PAST_LIMIT_BIT_POS_MASK = 0x02
    private const val PRE_OPEN_BIT_POS_MASK = 0x04

    override suspend fun parseParameter(
        countOfBytes: Int,
        istream: TwsInputStream,
        state: TwsCommunicationState
    ): TickPriceResponse {
      // message id is already read here
      val version = istream.readIntNotNull() //  The version of the message

      val tickerId = istream.readIntNotNull() //  The request id.

      // The order of reads follows the wire layout; reading a field out of turn misaligns every
      // later field.
      val tickType = TickType.getById(istream.readIntNotNull())
      val price = istream.readDecimal() //  The price of the field

      val size = if (version >= 2) {
        istream.readDecimal(); //  The size of the field
      } else
        XBigNum(Long.MIN_VALUE.toString());

      val tickAttrnMask: TickAttribute = if (version >= 3) {
        val attrMask = istream.readIntNotNull();

        // Same version split as writeParameter: newer servers pack three flags as bits 0..2, e.g.
        // mask 5 means canAutoExecute and preOpen.
        if (state.apiVersion!! >= TwsApiVersion.MIN_SERVER_VER_PAST_LIMIT) {
          TickAttribute(
              canAutoExecute = (attrMask and CAN_AUTO_EXECUTE_BIT_MASK) != 0,
              pastLimit = (attrMask and PAST_LIMIT_BIT_POS_MASK) != 0,
              preOpen = (attrMask and PRE_OPEN_BIT_POS_MASK) != 0
          )
        } else {
          // Older servers send the field as a plain 0/1 value, so only an exact 1 counts; a value
          // like 3 gives false here.
          TickAttribute(
              canAutoExecute = (attrMask == 1),
              pastLimit = false,
              preOpen = false
          )
        }

      } else {
        // Versions below 3 carry no attribute field, so all flags default to false.
        TickAttribute(canAutoExecute = false, pastLimit = false, preOpen = false)
      }
      return TickPriceResponse(version, tickerId, tickType, price, size, tickAttrnMask)
    }
  }


  data class TickAttribute(
      val canAutoExecute: Boolean,
      val pastLimit: Boolean,
      val preOpen: Boolean,
  )
}
