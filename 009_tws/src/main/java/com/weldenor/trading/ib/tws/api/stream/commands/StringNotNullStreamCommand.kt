/*
 * Reads and writes one string field that must be present, using the stream's non-null string read
 * and write. The property values and the wrapper argument are ignored.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class StringNotNullStreamCommand<P: IPropertyWrapper>() : IStreamCommand<String, P> {

    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (s: Map<String, Any>) -> P
    ): String {
        return istream.readStringNotNull()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: String, values: P) {
        os.writeStringNotNull(value)
    }
}
