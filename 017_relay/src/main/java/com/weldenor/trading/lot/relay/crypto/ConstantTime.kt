/*
 * Compares two byte arrays with no early exit: every index up to the longer length XORs into one
 * accumulator, seeded with the length difference, which must end at zero.
 */
package com.weldenor.trading.lot.relay.crypto

/**
 * Konstantzeit-Vergleich für sicherheitskritische Werte (Tags, Hashes).
 */
object ConstantTime {

    fun equals(a: ByteArray, b: ByteArray): Boolean {
        var acc = a.size xor b.size
        val n = maxOf(a.size, b.size)
        for (i in 0 until n) {
            val x = if (i < a.size) a[i].toInt() else 0
            val y = if (i < b.size) b[i].toInt() else 0
            acc = acc or (x xor y)
        }
        return acc == 0
    }
}
