/*
 * Holds four byte-array values for a session in one object.
 */
package com.weldenor.trading.lot.relay.protocol

class SessionKeys(
    val sk: ByteArray,
    val kC2d: ByteArray,
    val kD2c: ByteArray,
    val kFin: ByteArray,
)
