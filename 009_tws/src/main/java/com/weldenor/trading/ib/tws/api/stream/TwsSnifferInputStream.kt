/*
 * Reads each byte from the wrapped stream, then passes it to the sniffer callback before returning
 * it.
 */
package com.weldenor.trading.ib.tws.api.stream

class TwsSnifferInputStream(private val istream: TwsInputStream, val sniffer: (Byte) -> Unit) :
    TwsInputStream {
    override suspend fun readRawByte(): Byte =
        istream.readRawByte()
            .also { sniffer.invoke(it) }
}
