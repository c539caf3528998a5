/*
 * Groups pairing key byte arrays and the sas string in one holder.
 */
package com.weldenor.trading.lot.relay.protocol

class PairingKeys(
    val mk: ByteArray,
    val kPairC2d: ByteArray,
    val kPairD2c: ByteArray,
    val lookupKey: ByteArray,
    val sas: String,
)
