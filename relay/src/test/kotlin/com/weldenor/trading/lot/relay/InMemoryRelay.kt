/*
 * Implements the relay and the storage ports in memory for tests. The relay's connections route
 * each sent frame under one lock: host frames register a host id, and open frames create a stream
 * between host and opener. Bind frames join a rendezvous by sid, and data and close frames go to
 * the other parties of their stream or rendezvous. The allowlist, secure store and key storage
 * keep their state in plain fields of one instance.
 */
package com.weldenor.trading.lot.relay

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey
import com.weldenor.trading.lot.relay.crypto.CryptoProvider
import com.weldenor.trading.lot.relay.engine.RelayConnection
import com.weldenor.trading.lot.relay.engine.RelayConnector
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.Allowlist
import com.weldenor.trading.lot.relay.ports.KeyStorage
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relay.ports.SecureStore
import com.weldenor.trading.lot.relay.ports.StoredPairing
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.resume.resolveHintConstantTime
import com.weldenor.trading.lot.relay.wire.BindFrame
import com.weldenor.trading.lot.relay.wire.CloseFrame
import com.weldenor.trading.lot.relay.wire.DataFrame
import com.weldenor.trading.lot.relay.wire.Frame
import com.weldenor.trading.lot.relay.wire.HostFrame
import com.weldenor.trading.lot.relay.wire.OpenFrame
import com.weldenor.trading.lot.relay.wire.StreamFrame
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlin.random.Random

/** In-memory relay for tests: host registry, `open` streams, `bind` rendezvous, forwarding. */
class InMemoryRelay : RelayConnector {
    /**
     * Host id to the connection that last sent a host frame for it; a later registration replaces
     * the earlier one.
     */
    private val hosts = HashMap<String, Conn>()
    private val streams = HashMap<String, Pair<Conn, Conn>>()
    /**
     * Sid to every connection that bound it; binding twice adds the connection twice.
     */
    private val rendezvous = HashMap<String, MutableList<Conn>>()

    inner class Conn : RelayConnection {
        val ch = Channel<Frame>(Channel.UNLIMITED)
        override val incoming: ReceiveChannel<Frame> get() = ch
        override suspend fun send(frame: Frame) = route(this, frame)
        override suspend fun close() { ch.close() }
    }

    override suspend fun connect(url: String): RelayConnection = Conn()

    /**
     * The lock covers only the map updates and the choice of recipients. Delivery happens
     * afterwards with trySend, which does not suspend on an unlimited channel, and its failure
     * result is ignored.
     */
    private suspend fun route(from: Conn, f: Frame): Unit = synchronized(this) {
        when (f) {
            is HostFrame -> { hosts[f.hostId] = from; emptyList() }
            is OpenFrame -> {
                val host = hosts[f.hostId]
                // If the host is not registered, the opener gets a close frame with reason
                // offline. Otherwise both ends get an opened event carrying a new random 6-byte
                // stream id.
                if (host == null) listOf(from to CloseFrame(reason = "offline")) else {
                    val id = Base64Url.encode(Random.nextBytes(6))
                    streams[id] = host to from
                    listOf(host to StreamFrame(streamId = id, event = "opened"), from to StreamFrame(streamId = id, event = "opened"))
                }
            }
            is BindFrame -> { rendezvous.getOrPut(f.sid) { mutableListOf() } += from; emptyList() }
            is DataFrame -> peers(from, f.streamId, f.sid).map { it to f }
            is CloseFrame -> peers(from, f.streamId, f.sid).map { it to f }
            else -> emptyList()
        }
    }.forEach { (to, frame) -> to.ch.trySend(frame) }

    private fun peers(from: Conn, streamId: String?, sid: String?): List<Conn> = when {
        // A stream id takes precedence over sid. The other end is matched by identity, and an
        // unknown id delivers nothing.
        streamId != null -> streams[streamId]?.toList()?.filter { it !== from } ?: emptyList()
        sid != null -> rendezvous[sid]?.filter { it !== from } ?: emptyList()
        else -> emptyList()
    }
}

class MemoryAllowlist(private val pc: ProtocolCrypto) : Allowlist {
    val entries = mutableListOf<AllowedController>()
    override suspend fun resolveByHint(hint: ByteArray, nonceC: ByteArray) = resolveHintConstantTime(pc, entries.toList(), hint, nonceC)
    override suspend fun add(c: AllowedController) { entries += c }
    override suspend fun setStatus(cIdPub: ByteArray, s: PairStatus) = update(cIdPub) { it.copy(status = s) }
    override suspend fun revoke(cIdPub: ByteArray) = update(cIdPub) { it.copy(revoked = true) }
    override suspend fun all(): List<AllowedController> = entries.toList()
    private fun update(cIdPub: ByteArray, f: (AllowedController) -> AllowedController) {
        // Every entry whose key matches by content is replaced; with no match the list stays
        // unchanged.
        entries.replaceAll { if (it.cIdPub.contentEquals(cIdPub)) f(it) else it }
    }
}

class MemorySecureStore(private val provider: CryptoProvider) : SecureStore {
    private var identity: Pair<ByteArray, SigningPrivateKey>? = null
    /**
     * The key pair is generated on the first call and the same pair is returned afterwards.
     */
    override suspend fun loadOrCreateIdentity() = identity ?: provider.generateSigningKeyPair().also { identity = it }
    override suspend fun loadOrCreateHostKey(): ByteArray = ByteArray(32)
    override suspend fun loadOrCreateHostRegToken(): ByteArray = ByteArray(32) { 7 }
}

class MemoryKeyStorage(private val provider: CryptoProvider) : KeyStorage {
    private var cId: Pair<ByteArray, SigningPrivateKey>? = null
    var pairing: StoredPairing? = null
    override suspend fun loadOrCreateCId() = cId ?: provider.generateSigningKeyPair().also { cId = it }
    /**
     * Throws IllegalStateException until storePairing has run, and again after wipe.
     */
    override suspend fun loadPairing(): StoredPairing = checkNotNull(pairing)
    override suspend fun storePairing(p: StoredPairing) { pairing = p }
    override suspend fun wipe() { pairing = null }
}
