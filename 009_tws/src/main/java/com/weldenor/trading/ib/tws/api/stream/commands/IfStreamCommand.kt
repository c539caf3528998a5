/*
 * Gates an inner command on a condition over the values already known: when the condition is
 * false, reading gives null and writing emits nothing.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

internal class IfStreamCommand<T, P : IPropertyWrapper>(
    val cmd: IStreamCommand<T, in P>,
    val condition: (values: P) -> Boolean
): IStreamCommand<T?, P> {

    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (s: Map<String, Any>) -> P
    ): T? {
        return if (condition(values)) {
            cmd.readValue(istream, values, wrapWithPropertyWrapper)
        } else {
            null
        }
    }

    override suspend fun writeValue(os: TwsOutputStream, value: T?, values: P) {
        if (condition(values)) {
            // The cast only narrows the declared type for the inner command, and the value is
            // passed on unchanged. The same condition as readValue keeps the read and write
            // layouts aligned.
            cmd.writeValue(os, value as T, values)
        }
    }
}
