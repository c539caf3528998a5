/*
 * Marks the end of the completed-orders list (message id 102). The message carries no fields, so
 * one shared object serves every occurrence.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

object CompletedOrdersEndResponse : TwsResponse {

   override val messageId: Int
      get() = Parser.messageId

   /**
    * Left empty because this message has no parameters to write.
    */
   override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
   }

   override fun toString(): String {
      return buildString {
         append("completedOrdersEnd()")
      }
   }

   object Parser : TwsResponse.Parser {
      override val messageId: Int = 102

      override suspend fun parseParameter(
         countOfBytes: Int,
         istream: TwsInputStream,
         state: TwsCommunicationState
      ): CompletedOrdersEndResponse {
         // Reads nothing from istream and ignores countOfBytes, returning the same singleton each
         // time.
         return CompletedOrdersEndResponse
      }
   }

}
