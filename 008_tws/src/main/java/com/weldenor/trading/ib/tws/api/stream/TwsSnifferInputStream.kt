/*
 * Passes every byte read from the wrapped stream to sniffer before returning it to the caller.
 */
package com.weldenor.trading.ib.tws.api.stream

class TwsSnifferInputStream (private val istream: TwsInputStream, val sniffer: (Byte) -> Unit) : TwsInputStream {

    override suspend fun readRawByte(): Byte {
        val byteValue = istream.readRawByte()
        sniffer(byteValue)
        return byteValue
    }
}
