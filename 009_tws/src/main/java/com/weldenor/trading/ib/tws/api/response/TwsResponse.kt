/*
 * Defines the contract for incoming TWS messages: a Parser bound to a fixed message id decodes the
 * fields from a stream, and each response encodes them back through writeParameter.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * An incoming message from TWS.
 */
interface TwsResponse {

    interface Parser {
        val messageId: Int

        suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): TwsResponse
    }

    /**
     * This is nullable, though both shown implementations return their parser's fixed id.
     */
    val messageId: Int?

    suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState)
}
