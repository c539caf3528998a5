/*
 * Keeps a request's message id and raw parameter bytes as received, so it can be replayed
 * unchanged.
 */
package com.weldenor.trading.ib.tws.api.request

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toIso8859String

/**
 * An unknown TWS request that was not generated and is not handwritten either.
 */
internal class UnknownRequest(
    override val messageId: Int,
    private val params: ByteArray,
) : TwsRequest {

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        // Sends each byte as a raw byte with no field encoding. An empty array writes no
        // parameters.
        params.forEach { ostream.writeRawByte(it) }
    }

    /**
     * Shows the id, a NUL separator, then the bytes decoded as ISO-8859 text.
     */
    override fun toString(): String = buildString {
        append(messageId)
        append('\u0000')
        append(params.toIso8859String())
    }

    internal companion object;
}
