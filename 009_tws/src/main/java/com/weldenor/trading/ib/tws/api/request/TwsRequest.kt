package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/** A request from the TWS client to the TWS server. */
public interface TwsRequest {

    /**
     * The message id for this request. This id is sent to the server before any parameters,
     * or `null` if no id should be sent.
     */
    public val messageId: Int?

    /**
     * Writes the parameters of this request.
     *
     * See the documentation of [TwsOutputStream] for details how the parameters must be written
     * to [ostream].
     *
     * @param ostream the output stream to write to
     */
    public suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState)

    /** Parses inbound requests. */
    public interface Parser {

        /** The message id corresponding to the parsed message. */
        public val messageId: Int

        // Reads the parameters that follow the message id and builds the matching request. The id
        // itself is reflected by messageId.
        public suspend fun parseParameter(
            istream: TwsInputStream,
            state: TwsCommunicationState,
        ): TwsRequest

    }
}
