/*
 * Reads and writes an optional string field through the stream's nullable string methods, ignoring
 * the property values and the wrapper, so null is accepted in both directions.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class StringStreamCommand<P: IPropertyWrapper>() : IStreamCommand<String?, P> {

    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (s: Map<String, Any>) -> P
    ): String? {
        return istream.readString()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: String?, values: P) {
        os.writeString(value)
    }
}
