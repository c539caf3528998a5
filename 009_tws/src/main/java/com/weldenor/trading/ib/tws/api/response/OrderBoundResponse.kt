package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * A class representing the response of an orderBound message.
 *
 * @property orderId           The Trader Workstation's unique order ID for the bound order.
 * @property apiClientId       The API client ID of the original order.
 * @property apiOrderId        The API order ID of the original order.
 */
class OrderBoundResponse(
    val orderId: Long,
    val apiClientId: Int,
    val apiOrderId: Int,
) : TwsResponse {
    /**
     * Forwards to the companion, so writing and parsing share one message id.
     */
    override val messageId: Int
        get() = Parser.messageId

    /**
     * Field order must match parseParameter exactly, because the stream carries no field names.
     */
    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeLong(orderId)
        ostream.writeInt(apiClientId)
        ostream.writeInt(apiOrderId)
    }

    override fun toString(): String =
        "orderBound(orderId=$orderId, apiClientId=$apiClientId, apiOrderId=$apiOrderId)"

    companion object Parser : TwsResponse.Parser {
        /**
         * Retrieves the message ID for the orderBound message.
         */
        override val messageId: Int
            get() = 100

        /**
         * countOfBytes is not used here; the three fields are read in a fixed order.
         */
        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): OrderBoundResponse {
            // Each read fails if its field is absent, so a short message never produces a response
            // with default values.
            val orderId = istream.readLongNotNull()
            val apiClientId = istream.readIntNotNull()
            val apiOrderId = istream.readIntNotNull()
            return OrderBoundResponse(orderId, apiClientId, apiOrderId = apiOrderId)
        }
    }
}
