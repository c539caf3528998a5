/*
 * Writes bytes one at a time to a Ktor ByteWriteChannel, which may hold them until flush is
 * called; isClosed reports the channel's write state.
 */
package com.weldenor.trading.ib.tws.api.stream

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeByte

class TwsSocketChannelOutputStream(val writeChannel: ByteWriteChannel) : TwsOutputStream {

    override suspend fun writeRawByte(b: Byte) {
        writeChannel.writeByte(b)
    }

    override suspend fun flush() = writeChannel.flush()

    override fun isClosed(): Boolean = writeChannel.isClosedForWrite


}
