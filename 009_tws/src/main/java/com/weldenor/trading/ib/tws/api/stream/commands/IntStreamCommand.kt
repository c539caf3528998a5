/*
 * Reads and writes an optional integer field. A flag picks the write method on the output stream,
 * while reading always uses the plain nullable integer read.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class IntStreamCommand<P: IPropertyWrapper>(
    val nullAsMax: Boolean = false
) : IStreamCommand<Int?, P> {

    override suspend fun readValue(istream: TwsInputStream, values: P, wrapWithPropertyWrapper: (s: Map<String, Any>) -> P): Int? {
        return istream.readInt()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: Int?, values: P) {
        if (nullAsMax) {
            os.writeIntMaxAsNull(value)
        } else {
            os.writeInt(value)
        }
    }
}
