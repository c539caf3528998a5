/*
 * Models the start-API message (id 71) with a version, a client id and an optional capabilities
 * string. The write and parse methods handle these fields in the same order, so they must change
 * together. The instance message id is read from the companion Parser so both share one value.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toSourceCode

public class StartApiRequest(
    public val version: Int = 2,
    public val clientId: Int,
    public val optionalCapabilities: String?,
) : TwsRequest {
    override val messageId: Int
        get() = Parser.messageId

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        ostream.writeInt(version)
        ostream.writeInt(clientId)
        ostream.writeString(optionalCapabilities)
    }

    /**
     * The text form leaves out version and shows the capabilities as source code, for example
     * startApi(clientId = 3, optionalCapabilities = …).
     */
    override fun toString(): String = buildString {
        append("startApi")
        append("(")
        append("clientId = ").append(clientId).append(", ")
        append("optionalCapabilities = ").append(optionalCapabilities.toSourceCode())
        append(")")
    }

    public companion object Parser : TwsRequest.Parser {
        override val messageId: Int
            get() = 71

        override suspend fun parseParameter(
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): StartApiRequest {
            val version = istream.readIntNotNull()
            // Parsing accepts only version 2. Any other value makes require throw
            // IllegalArgumentException.
            require(version == 2)
            val clientId = istream.readIntNotNull()
            val optionalCapabilities = istream.readString()
            return StartApiRequest(version, clientId, optionalCapabilities)
        }
    }
}
