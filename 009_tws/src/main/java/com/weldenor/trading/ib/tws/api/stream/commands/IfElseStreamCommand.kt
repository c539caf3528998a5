/*
 * Selects one of two field commands with a single condition, so one slot can have two encodings.
 * When reading, the condition sees the fields decoded so far. When writing, it sees the full value
 * set. Both sides must reach the same answer for a record to decode the way it was written.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class IfElseStreamCommand<T: Any?, P: IPropertyWrapper>(
    cmd: IStreamCommand<T, in P>,
    elseCmd: IStreamCommand<T, in P>,
    val condition: (P) -> Boolean
) : IStreamCommand<T, P> {
    // Both commands accept any P, so they are kept as taking exactly P.
    @Suppress("UNCHECKED_CAST")
    val cmd: IStreamCommand<T, P> = cmd as IStreamCommand<T, P>
    @Suppress("UNCHECKED_CAST")
    val elseCmd: IStreamCommand<T, P> = elseCmd as IStreamCommand<T, P>

    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): T {
        // Only the chosen command touches the stream, so the other branch consumes nothing.
        return if(condition(values))
            cmd.readValue(istream, values, wrapWithPropertyWrapper)
        else
            elseCmd.readValue(istream, values, wrapWithPropertyWrapper)
    }

    override suspend fun writeValue(os: TwsOutputStream, value: T, values: P) {
        return if(condition(values))
            cmd.writeValue(os, value, values)
        else
            elseCmd.writeValue(os, value, values)
    }
}
