/*
 * Carries a message with no dedicated type, keeping its parameter bytes raw so writeParameter
 * sends them back unchanged.
 */
package com.weldenor.trading.ib.tws.api.response

import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toIso8859String

class UnknownResponse(
    override val messageId: Int,
    val params: ByteArray
) : TwsResponse {

    override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
        params.forEach { ostream.writeRawByte(it) }
    }

    override fun toString(): String {
        // Renders the id, a NUL separator, then the raw bytes read as ISO-8859 text.
        return "$messageId\u0000${params.toIso8859String()}"
    }

}
