/*
 * Stores a signing identity and random secrets as files in one directory, creating each on first
 * request and reading it back on later calls. All load-or-create paths and the host-id write share
 * one coroutine mutex, so within this instance two concurrent first calls cannot generate
 * different values. Every write goes through writeRestricted, which creates the directory and
 * limits it and the file to owner-only POSIX permissions where the filesystem allows.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.crypto.CryptoProvider
import com.weldenor.trading.lot.relay.crypto.JvmSigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.ports.SecureStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FileSecureStore(
    private val dir: Path,
    private val provider: CryptoProvider,
) : SecureStore {

    private val mutex = Mutex()

    override suspend fun loadOrCreateIdentity(): Pair<ByteArray, SigningPrivateKey> = mutex.withLock {
        val spkiFile = dir.resolve("identity.spki")
        val privFile = dir.resolve("identity.pkcs8")
        // The stored identity is reused only when both files exist; if either is missing, a new
        // pair is generated and both files are overwritten, so the public and private halves stay
        // matched.
        if (Files.exists(spkiFile) && Files.exists(privFile)) {
            val factory = KeyFactory.getInstance("EC")
            val priv = factory.generatePrivate(PKCS8EncodedKeySpec(Files.readAllBytes(privFile)))
            Pair(Files.readAllBytes(spkiFile), JvmSigningPrivateKey(priv))
        } else {
            val (spki, priv) = provider.generateSigningKeyPair()
            writeRestricted(spkiFile, spki)
            // The provider must return a JvmSigningPrivateKey here; its encoded bytes are what
            // gets stored and later parsed back as PKCS#8 above.
            val jvmPriv = priv as JvmSigningPrivateKey
            writeRestricted(privFile, jvmPriv.key.encoded)
            Pair(spki, priv)
        }
    }

    override suspend fun loadOrCreateHostKey(): ByteArray = loadOrCreateBytes("hostkey.bin", 32)

    override suspend fun loadOrCreateHostRegToken(): ByteArray = loadOrCreateBytes("regtoken.bin", 32)

    suspend fun loadOrCreateHostId(): ByteArray = loadOrCreateBytes("hostid.bin", 16)

    /**
     * This replaces whatever hostid.bin holds, so later loadOrCreateHostId calls return these
     * bytes instead of generating new ones.
     */
    suspend fun storeHostId(hostId: ByteArray) = mutex.withLock {
        writeRestricted(dir.resolve("hostid.bin"), hostId)
    }

    /**
     * An existing file is returned as stored, whatever its length; size applies only when new
     * random bytes are generated, e.g. 16 for hostid.bin.
     */
    private suspend fun loadOrCreateBytes(name: String, size: Int): ByteArray = mutex.withLock {
        val file = dir.resolve(name)
        if (Files.exists(file)) {
            Files.readAllBytes(file)
        } else {
            val bytes = provider.randomBytes(size)
            writeRestricted(file, bytes)
            bytes
        }
    }

    private fun writeRestricted(file: Path, bytes: ByteArray) {
        Files.createDirectories(dir)
        // The directory is narrowed to owner read, write and execute on every write, before the
        // file itself is written.
        restrict(dir, directory = true)
        Files.write(file, bytes)
        restrict(file, directory = false)
    }

    private fun restrict(path: Path, directory: Boolean) {
        try {
            val perms = if (directory) setOf(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
            ) else setOf(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
            )
            Files.setPosixFilePermissions(path, perms)
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX filesystem (e.g. Windows): rely on platform defaults.
        }
    }
}
