package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.stream.TwsCharset
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Writes response messages into the given packet
 */
internal class WriteResponseOutputStream(
    private val packet: TwsStringPacket,
) : TwsOutputStream {
    /**
     * Write raw Byte without any ending
     */
    override suspend fun writeRawByte(b: Byte) {
        // The packet takes byte arrays, so the single byte is wrapped in a one-element array.
        val valueAsByteArray = ByteArray(size = 1) { b }

        // Appended unframed; the caller adds any separator or terminator.
        packet.appendRaw(valueAsByteArray)
    }

    /**
     * Not used in this implementation
     */
    override suspend fun flush() {
        // do nothing
    }
}
