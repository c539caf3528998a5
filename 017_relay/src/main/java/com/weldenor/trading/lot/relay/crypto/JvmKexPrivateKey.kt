package com.weldenor.trading.lot.relay.crypto

import java.security.PrivateKey

/** JCA-basierter ECDH-Anlauf-Key der [JcaCryptoProvider]-Implementierung. */
public class JvmKexPrivateKey(public val key: PrivateKey) : KexPrivateKey
