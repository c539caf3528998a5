/*
 * Reads and writes a nullable Boolean field through the TWS streams unchanged, without looking at
 * earlier fields or the wrapper factory.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class BooleanCommand<P: IPropertyWrapper> : IStreamCommand<Boolean?, P> {
    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): Boolean? {
        // A null read from the stream passes straight through as the field's value.
        return istream.readBoolean()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: Boolean?, values: P)  {
        os.writeBoolean(value)
    }
}
