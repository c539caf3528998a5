/*
 * Provides P-256 signing and key agreement, AES-GCM encryption, HMAC-SHA256, SHA-256 and random
 * bytes through the standard JVM crypto API. Key generation returns the public key as DER SPKI
 * bytes and wraps the private key in an opaque holder, which sign and kex later unwrap. Incoming
 * public keys pass the P-256 point check before they are decoded. Signature and AEAD checks return
 * false or null on failure, while kex and aeadSeal throw.
 */
package com.weldenor.trading.lot.relay.crypto

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * [CryptoProvider] für S1 auf Basis des JVM-JCA.
 *
 * S1-Bausteine:
 * - Signatur P-256, SHA-256/ECDSA, Format P1363 r||s ([EcdsaSignatureFormat]).
 * - Anlauf-KEX P-256-ECDH, Rohsecret unverändert ([KeyAgreement]).
 * - AEAD AES-GCM, 16-Byte-Tag angehängt.
 * - HMAC HMAC-SHA256.
 */
public class JcaCryptoProvider : CryptoProvider {
    /**
     * Shared by key generation and randomBytes.
     */
    private val random = SecureRandom()

    override suspend fun generateSigningKeyPair(): Pair<ByteArray, SigningPrivateKey> {
        val kp = generateP256KeyPair()
        return kp.public.encoded to JvmSigningPrivateKey(kp.private)
    }

    override suspend fun generateKexKeyPair(suite: SuiteId): KexKeyPair {
        require(suite == SuiteId.S1) { "Suite ${suite.wire} ist nicht implementiert" }
        val kp = generateP256KeyPair()
        return KexKeyPair(kp.public.encoded, JvmKexPrivateKey(kp.private))
    }

    private fun generateP256KeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), random)
        }.generateKeyPair()

    // Defensives Verhalten der Verifikationspfade: Ein Krypto-Fehlschlag liefert false bzw.
    // null statt einer Exception.

    override suspend fun sign(key: SigningPrivateKey, data: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            // Throws ClassCastException for a key that was not created by this provider.
            initSign((key as JvmSigningPrivateKey).key)
            update(data)
            // The JVM produces a DER signature, which is converted to the fixed 64-byte r||s form.
            EcdsaSignatureFormat.derToP1363(sign())
        }

    override suspend fun verify(spki: ByteArray, sig: ByteArray, data: ByteArray): Boolean {
        // The length is checked first, so malformed input never reaches the format conversion.
        if (sig.size != 64) return false
        // Der Punkt muss auf der Kurve liegen (Invalid-Curve-Schutz).
        if (!P256PointValidation.isValid(spki)) return false
        return try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(decodePublicKey(spki))
                update(data)
                // The JVM verifier expects DER, so the r||s bytes are converted back.
                verify(EcdsaSignatureFormat.p1363ToDer(sig))
            }
        } catch (e: Exception) {
            // Decoding and conversion errors count as a failed signature.
            false
        }
    }

    override suspend fun kex(priv: KexPrivateKey, peerSpki: ByteArray, suite: SuiteId): ByteArray {
        require(suite == SuiteId.S1) { "Suite ${suite.wire} ist nicht implementiert" }
        // Valide Kurve (SPKI kanonisch, Punkt on-curve) — invalide Peers werden abgewiesen.
        require(P256PointValidation.isValid(peerSpki)) {
            "ungültiger Peer-Key (SPKI/Kurve/Punkt)"
        }
        // Unlike verify, an invalid peer key throws IllegalArgumentException here instead of
        // returning a result.
        return KeyAgreement.getInstance("ECDH").run {
            init((priv as JvmKexPrivateKey).key)
            doPhase(decodePublicKey(peerSpki), true)
            generateSecret()
        }
    }

    /**
     * Does no curve checks itself, so every caller runs P256PointValidation first.
     */
    private fun decodePublicKey(spki: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))

    override suspend fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data)
        }

    override suspend fun aeadSeal(
        suite: SuiteId,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        pt: ByteArray,
    ): ByteArray = gcmCipher(suite, Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(pt)

    override suspend fun aeadOpen(
        suite: SuiteId,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        ct: ByteArray,
    ): ByteArray? =
        try {
            // The ciphertext must end with the 16-byte tag, and the aad must match the one used
            // when sealing.
            gcmCipher(suite, Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ct)
        } catch (e: AEADBadTagException) {
            // A tag mismatch, from a wrong key, nonce, aad or altered bytes, yields null.
            null
        } catch (e: Exception) {
            // Jeder andere Krypto-Fehlschlag wirkt wie ein falscher Tag — fail closed statt
            // Exception. aeadSeal darf werfen.
            null
        }

    private fun gcmCipher(
        suite: SuiteId,
        mode: Int,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
    ): Cipher {
        require(suite == SuiteId.S1) { "Suite ${suite.wire} ist nicht implementiert" }
        // Because aeadOpen catches every exception, an 8-byte nonce makes aeadOpen return null,
        // while aeadSeal throws.
        require(nonce.size == 12) { "AES-GCM-Nonce muss 12 Byte sein" }
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            // The 128-bit tag is appended when sealing, so a 10-byte plaintext seals to 26 bytes.
            init(
                mode,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, nonce),
            )
            // The AAD must be added before doFinal; it is authenticated but not encrypted.
            updateAAD(aad)
        }
    }

    /**
     * n = 0 gives an empty array, and a negative n throws.
     */
    override fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }

    /**
     * Always returns 32 bytes.
     */
    override suspend fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)
}
