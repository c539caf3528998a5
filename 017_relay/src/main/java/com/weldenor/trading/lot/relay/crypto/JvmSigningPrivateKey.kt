package com.weldenor.trading.lot.relay.crypto

import java.security.PrivateKey

/** JCA-basierter Signatur-Key der [JcaCryptoProvider]-Implementierung. */
public class JvmSigningPrivateKey(public val key: PrivateKey) : SigningPrivateKey
