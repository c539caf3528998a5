@file:JvmName("JcaCryptoProviderKt")

package com.weldenor.trading.lot.relay.crypto

/** Standard-[CryptoProvider] (JVM-JCA, S1). */
public fun defaultCryptoProvider(): CryptoProvider = JcaCryptoProvider()
