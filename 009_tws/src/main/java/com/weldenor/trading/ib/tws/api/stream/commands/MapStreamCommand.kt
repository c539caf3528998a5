/*
 * Adapts an inner command to another value type. Reads pass the inner result through map, and
 * writes convert back with mapReverse before delegating. Round trips hold only when the two
 * functions invert each other.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

internal class MapStreamCommand<S, T, P: IPropertyWrapper>(
    val cmd: IStreamCommand<S, in P>,
    val map: (s: S) -> T,
    val mapReverse: (value: T) -> S
) : IStreamCommand<T, P> {

    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (s: Map<String, Any>) -> P
    ): T {
        return map(cmd.readValue(istream, values, wrapWithPropertyWrapper))
    }

    override suspend fun writeValue(os: TwsOutputStream, value: T, values: P) {
        cmd.writeValue(os, mapReverse(value), values)
    }
}
