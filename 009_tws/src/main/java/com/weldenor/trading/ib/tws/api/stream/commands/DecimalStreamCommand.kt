/*
 * Codec for an optional XBigNum field whose writing mode is chosen when the command is built,
 * while reading always goes through readDecimal.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * nullAsMax defaults to false, giving plain writeDecimal output.
 */
class DecimalStreamCommand<P: IPropertyWrapper>(val nullAsMax: Boolean = false) : IStreamCommand<XBigNum?, P> {
    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): XBigNum? {
        return istream.readDecimal()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: XBigNum?, values: P)  {
        // The flag affects only writing; readValue is the same whichever way it is set.
        return if(nullAsMax) os.writeDecimalMaxAsNull(value) else os.writeDecimal(value)
    }
}
