/*
 * Reads a repeated group of sub-records from a TWS input stream for as long as a caller-supplied
 * condition holds, and writes such a list back out. Each element is read or written through the
 * shared PropertyDefinition, with wrapSubentity turning a raw map into the wrapper type it
 * expects.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

public class WhileStreamCommand<P : IPropertyWrapper, T : IPropertyWrapper>(
    val condition: (P, i: Int) -> Boolean,
    val commands: PropertyDefinition<T>,
    val wrapSubentity: (Map<String, Any?>) -> T,
) : IStreamCommand<List<Map<String, Any?>>, P> {
    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P,
    ): List<Map<String, Any?>> {
        val result = mutableListOf<Map<String, Any?>>()
        var i = 0;
        // The condition gets the parent values and the zero-based index of the next element, so a
        // condition like i < 3 reads elements 0, 1 and 2 and stops when it sees 3.
        while(condition(values, i++)) {
            val map: Map<String, Any?> = commands.readStream(istream, wrapSubentity)
            result.add(map)
        }
        return result
    }

    override suspend fun writeValue(
        os: TwsOutputStream,
        value: List<Map<String, Any?>>,
        values: P
    ) {
        // Writing never consults condition: every map is wrapped and written in list order.
        value.forEach { map -> commands.writeStream(os, wrapSubentity(map)) }
    }
}
