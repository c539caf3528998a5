/*
 * Contract for one field codec: reading gets the values decoded so far plus the wrapper factory,
 * and writing gets the full value set.
 */
package com.weldenor.trading.ib.tws.api.stream.commands

import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

interface IStreamCommand<T: Any?, P: IPropertyWrapper> {
    suspend fun readValue(istream: TwsInputStream, values: P, wrapWithPropertyWrapper: (Map<String, Any>) -> P) : T
    suspend fun writeValue(os: TwsOutputStream, value: T, values: P)
}
