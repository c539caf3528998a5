package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsApiVersion
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Asks for the executions that match the filter (message id 7): client id, account, executions after
 * [time] (`yyyyMMdd-HH:mm:ss` UTC), symbol, security type, exchange and side; unset parts match all.
 * Answered by ExecutionDetailsResponses and an ExecDetailsEndResponse.
 */
class ReqExecutionsRequest(
    val requestId: Int,
    val clientId: String? = null,
    val account: String? = null,
    val time: String? = null,
    val symbol: String? = null,
    val secType: String? = null,
    val exchange: String? = null,
    val side: String? = null,
) : TwsRequest {

    override val messageId: Int get() = 7

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Needs a completed handshake; without an API version the !! throws.
        val sv = state.apiVersion!!
        ostream.writeInt(VERSION)
        ostream.writeInt(requestId)
        ostream.writeString(clientId)
        ostream.writeString(account)
        // A filter on time only matches executions after it, in `yyyyMMdd-HH:mm:ss` UTC.
        ostream.writeString(time)
        ostream.writeString(symbol)
        ostream.writeString(secType)
        ostream.writeString(exchange)
        ostream.writeString(side)
        // These two fields are sent only to servers that expect them. An older server would read
        // them as the next message.
        if (sv >= TwsApiVersion.MIN_SERVER_VER_PARAMETRIZED_DAYS_OF_EXECUTIONS.number) {
            // no last-N-days and no specific dates
            ostream.writeIntMaxAsNull(null)
            ostream.writeInt(0)
        }
    }

    override fun toString(): String =
        "reqExecutions(requestId = $requestId, clientId = $clientId, account = $account, time = $time, symbol = $symbol)"

    private companion object {
        const val VERSION = 3
    }
}
