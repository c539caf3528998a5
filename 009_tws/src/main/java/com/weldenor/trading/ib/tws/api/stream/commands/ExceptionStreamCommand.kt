/*
 * Guard that takes up a field slot but reads and writes nothing. It checks a condition on the
 * values and throws IllegalStateException when it holds. Otherwise it yields null and the stream
 * is left untouched.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

class ExceptionStreamCommand<P: IPropertyWrapper>(val text: String, val condition: (P) -> Boolean)
    : IStreamCommand<Nothing?, P> {
    override suspend fun readValue(
        istream: TwsInputStream,
        values: P,
        wrapWithPropertyWrapper: (Map<String, Any>) -> P
    ): Nothing? {
        // On reading, the values are those decoded before this slot, so the check can reject
        // combinations seen earlier.
        if (condition(values)) throw IllegalStateException(text)
        return null
    }

    override suspend fun writeValue(os: TwsOutputStream, value: Nothing?, values: P) {
        // On writing, the fixed message "unsupported" is used instead of text.
        if (condition(values)) throw IllegalStateException("unsupported")
    }
}
