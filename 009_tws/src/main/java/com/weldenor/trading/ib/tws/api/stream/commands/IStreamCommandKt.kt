/*
 * Runs an ordered map of named field commands against a stream. readStream decodes each field into
 * a result map. writeStream encodes each field from the wrapper's values under the same key. The
 * map's iteration order is therefore the wire order.
 */
@file:JvmName("IStreamCommandKt")

package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

// Each command is read in order and sees the values read before it.
suspend fun <P: IPropertyWrapper> Map<String, IStreamCommand<*, in P>>.readStream(`is`: TwsInputStream, wrapWithPropertyWrapper: (Map<String, Any?>) -> P) : Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    this.entries.forEach { (key, cmd) ->
        val wrapper = wrapWithPropertyWrapper(result)
        result[key] = cmd.readValue(`is`, wrapper, wrapWithPropertyWrapper)
    }
    return result
}

suspend fun <P: IPropertyWrapper> Map<String, IStreamCommand<*, *>>.writeStream(os: TwsOutputStream, values: P) {
    this.entries.forEach { (key, cmd) ->
        cmd as IStreamCommand<Any?, P>
        // A key absent from values makes its command write null.
        cmd.writeValue(os, values.values[key], values)
    }
}
