/*
 * Carries one commission report (message id 59) and moves it to and from the stream. The Parser
 * reads its fields in a fixed order into a new instance. writeParameter writes them back in that
 * same order, after a version number, and messageId comes from the Parser so both directions share
 * one id.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.toSourceCode
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class CommissionReportMessageResponse(
   val execId: String,
   val commission: XBigNum,
   val currency: String,
   val realizedPNL: XBigNum?,
   val yield: XBigNum?,
   val yieldRedemptionDate: Int?
) : TwsResponse {

   override val messageId: Int
      get() = Parser.messageId

   /**
    * Writes version 1 first, then the fields in the order parseParameter reads them, so the Parser
    * can read the output back.
    */
   override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
      ostream.writeInt(1)
      ostream.writeString(execId)
      ostream.writeDecimalMaxAsNull(commission)
      ostream.writeString((currency))
      ostream.writeDecimalMaxAsNull(realizedPNL)
      ostream.writeDecimalMaxAsNull(yield)
      ostream.writeInt(yieldRedemptionDate)
   }

   override fun toString(): String {
      return buildString {
         append("commissionReportMessage(")
         append("execId = ${execId.toSourceCode()}, ")
         append("commission = $commission, ")
         append("currency = ${currency.toSourceCode()}, ")
         append("realizedPNL = $realizedPNL, ")
         append("yield2 = $yield, ")
         append("yieldRedemptionDate = $yieldRedemptionDate)")
      }
   }

   object Parser : TwsResponse.Parser {
      override val messageId: Int = 59

      override suspend fun parseParameter(
         countOfBytes: Int,
         istream: TwsInputStream,
         state: TwsCommunicationState
      ): CommissionReportMessageResponse {
         // The version is read only to move the stream past it; its value does not change how the
         // remaining fields are read.
         @Suppress("UNUSED_VARIABLE")
         val version = istream.readIntNotNull()
         val execId = istream.readStringNotNull()
         val commission = istream.readDecimalNotNull()
         val currency = istream.readStringNotNull()
         val realizedPNL = istream.readDecimal()
         val yield = istream.readDecimal()
         // Read as a string and then converted, so an absent value gives null, while a non-integer
         // string makes toInt throw NumberFormatException.
         val yieldRedemptionDate = istream.readString()?.toInt()
         return CommissionReportMessageResponse(
            execId, commission, currency, realizedPNL, yield, yieldRedemptionDate)
      }
   }


}
