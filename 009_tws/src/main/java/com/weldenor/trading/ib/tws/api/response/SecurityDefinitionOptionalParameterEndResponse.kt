/*
 * Represents the message that ends a security-definition optional-parameter reply, carrying only
 * the request id it closes. The Parser builds an instance from the input stream, and
 * writeParameter writes the same single int back out. messageId on the instance comes from the
 * Parser, so both directions use 76.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class SecurityDefinitionOptionalParameterEndResponse (
    override val requestId: Int

) : TwsResponseWithRequestId {

    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(

        ostream: TwsOutputStream,
        state: TwsCommunicationState
    ) {
        ostream.writeInt(requestId)
    }

    override fun toString(): String =
        "securityDefinitionOptionalParameterEnd(" +
                "requestId = $requestId" +
                ")"

    object Parser : TwsResponse.Parser {

        override val messageId: Int = 76

        override suspend fun parseParameter(
            countOfBytes: Int,
            istream: TwsInputStream,
            state: TwsCommunicationState
        ): SecurityDefinitionOptionalParameterEndResponse {
            // The body is read as exactly one non-null int; countOfBytes is not consulted.
            return SecurityDefinitionOptionalParameterEndResponse(
                requestId = istream.readIntNotNull()
            )
        }


    }
}
