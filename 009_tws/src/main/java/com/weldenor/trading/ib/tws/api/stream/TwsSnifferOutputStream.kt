/*
 * Passes each byte to the sniffer before the wrapped stream writes it, so a byte is logged even if
 * that write then throws; flush only delegates.
 */
package com.weldenor.trading.ib.tws.api.stream

class TwsSnifferOutputStream(private val ostream: TwsOutputStream, val sniffer: (Byte) -> Unit) :
    TwsOutputStream {
    override suspend fun writeRawByte(b: Byte) {
        sniffer.invoke(b)
        ostream.writeRawByte(b)
    }

    override suspend fun flush() {
        ostream.flush()
    }
}
