/*
 * Codec for a required XBigNum field: readDecimalNotNull decodes it and writeDecimal encodes it,
 * with earlier fields and the wrapper factory unused.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class DecimalNotNullStreamCommand<P: IPropertyWrapper> : IStreamCommand<XBigNum, P> {
    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): XBigNum {
        return istream.readDecimalNotNull()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: XBigNum, values: P)  {
        // The function returns Unit, so returning writeDecimal's result is the same as just
        // calling it.
        return os.writeDecimal(value)
    }
}
