package com.weldenor.trading.lot.relay.crypto

import java.math.BigInteger

/**
 * P-256-Punktvalidierung.
 */
public object P256PointValidation {
    /**
     * Ist [spki] ein kanonischer P-256-SPKI UND erfüllt sein Punkt
     * Y² = X³ + aX + b (mod p)? Schutz vor Invalid-Curve-Angriffen; daher vor jedem ECDH
     * und jeder Signaturprüfung.
     */
    public fun isValid(spki: ByteArray): Boolean {
        if (!SpkiValidation.isCanonicalP256(spki)) return false
        val raw = SpkiValidation.rawPoint(spki)
        // Vorzeichenlos (signum 1); X und Y müssen kleiner als p sein.
        val x = BigInteger(1, raw.copyOfRange(0, 32))
        val y = BigInteger(1, raw.copyOfRange(32, 64))
        // Coordinates at or above p are non-canonical field elements and are refused before the
        // curve check.
        if (x >= P || y >= P) return false
        val lhs = y.multiply(y).mod(P)
        // Reducing after each step keeps numbers near 256 bits; x³ is formed as (x²·x) mod p.
        val rhs = x.multiply(x).mod(P).multiply(x).mod(P).add(A.multiply(x)).add(B).mod(P)
        return lhs == rhs
    }

    // NIST P-256: y² = x³ + ax + b (mod p); a = p − 3 (FIPS 186 a ≡ −3).
    private val P = BigInteger(
        "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
        16,
    )
    /**
     * a equals p − 3, the value −3 written as a non-negative residue.
     */
    private val A = P.subtract(BigInteger.valueOf(3))
    private val B = BigInteger(
        "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
        16,
    )
}
