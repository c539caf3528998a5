/*
 * Writes bytes one at a time to a Ktor write channel; written bytes may stay in the channel until
 * flush sends them on.
 */
package com.weldenor.trading.ib.tws.api.stream

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte

class TwsSocketChannelOutputStream(val writeChannel: ByteWriteChannel) : TwsOutputStream {
    override suspend fun writeRawByte(b: Byte) {
        writeChannel.writeByte(b)
    }

    override suspend fun flush() {
        writeChannel.flush()
    }
}
