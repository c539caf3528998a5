/*
 * Wraps another stream command so that it reads or writes only when a condition on the values
 * already known holds. Otherwise reading yields a fixed default and writing emits nothing.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

internal class IfOrDefaultStreamCommand<T, P: IPropertyWrapper>(
    val cmd: IStreamCommand<T, in P>,
    val condition: (values: P) -> Boolean,
    val default: T
): IStreamCommand<T, P> {

    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): T {
        // The same condition also gates writeValue, so a skipped field takes no input on read and
        // adds no output on write.
        return if (condition(values)) {
            cmd.readValue(istream, values, wrapWithPropertyWrapper)
        } else {
            default
        }
    }

    override suspend fun writeValue(
        os: TwsOutputStream,
        value: T,
        values: P
    ) {
        if (condition(values)) {
            cmd.writeValue(os, value, values)
        }
    }
}
