/*
 * Builds a pretty-printing Json instance that knows how to serialize XBigNum values.
 */
package com.weldenor.trading.com.weldenor.trading.lot.business.ai

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

private val module = SerializersModule {
    // XBigNum is written as a string, and properties need @Contextual to use it.
    contextual(XBigNum::class, XBigNumAsStringSerializer)
}

val aiSerializer = Json {
    this.prettyPrint = true
    this.serializersModule = module
}
