/*
 * Non-null counterpart of the Boolean command: reading goes through readBooleanNotNull, and
 * writing passes the value to writeBoolean.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class BooleanNotNullCommand<P: IPropertyWrapper> : IStreamCommand<Boolean, P> {
    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): Boolean {
        // Unlike the nullable variant, this field always yields a Boolean, so callers need no null
        // check.
        return istream.readBooleanNotNull()
    }

    override suspend fun writeValue(os: TwsOutputStream, value: Boolean, values: P)  {
        os.writeBoolean(value)
    }
}
