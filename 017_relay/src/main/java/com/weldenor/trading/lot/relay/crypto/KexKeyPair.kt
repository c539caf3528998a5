package com.weldenor.trading.lot.relay.crypto

/** Ergebnis der KEX-Schlüsselerzeugung. */
public class KexKeyPair(
    /** DER-SPKI des öffentlichen ECDH-Keys. */
    public val publicSpki: ByteArray,
    public val priv: KexPrivateKey,
)
