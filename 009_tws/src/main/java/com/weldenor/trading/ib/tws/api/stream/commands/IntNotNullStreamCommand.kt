/*
 * Reads and writes one integer field that must be present, delegating straight to the stream's
 * non-null integer read and its plain integer write.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class IntNotNullStreamCommand<P: IPropertyWrapper>() : IStreamCommand<Int, P> {

    override suspend fun readValue(istream: TwsInputStream, values: P, wrapWithPropertyWrapper: (s: Map<String, Any>) -> P): Int {
        return istream.readIntNotNull()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: Int, values: P) {
        os.writeInt(value)
    }
}
