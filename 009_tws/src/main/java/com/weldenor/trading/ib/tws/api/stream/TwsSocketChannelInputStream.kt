/*
 * Takes bytes one at a time from a Ktor read channel, suspending until each one arrives.
 */
package com.weldenor.trading.ib.tws.api.stream

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readByte

class TwsSocketChannelInputStream(val readChannel: ByteReadChannel) : TwsInputStream {
    override suspend fun readRawByte(): Byte = readChannel.readByte()
}
