/*
 * Keeps the list of paired controllers in a JSON file and mirrors it in a StateFlow that the relay
 * core and UI read. Reads take the current flow value directly. Every change runs through one
 * mutex-guarded path that applies a transform to the current list, rewrites the whole file and
 * then publishes the new list. The file is loaded once when the object is built. Byte fields and
 * instants are converted to Base64Url strings and epoch seconds only at the file boundary.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.Allowlist
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.resume.resolveHintConstantTime
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Datei-gestützter [Allowlist] + Verwaltungs-API für die Relay-UI. Schreibt pro Änderung die
 * JSON-Datei. [entries] spiegelt den Stand als StateFlow.
 */
class FileAllowlist(
    private val file: Path,
    private val pc: ProtocolCrypto,
) : Allowlist {

    /**
     * Unknown keys in the file are skipped instead of failing the load, so files with extra fields
     * still parse.
     */
    private val json = Json { prettyPrint = true; ignoreUnknownKeys = true }
    /**
     * Serializes every read-transform-write-publish sequence so that two concurrent changes cannot
     * both start from the same old list.
     */
    private val mutex = Mutex()
    /**
     * Calls load() during construction, so json must be declared above this line, and an
     * unreadable file makes the constructor throw.
     */
    private val mutableEntries = MutableStateFlow<List<AllowedController>>(load())

    val entries: StateFlow<List<AllowedController>> = mutableEntries

    /**
     * A missing file yields an empty list. For duplicates, the reverse, distinct, reverse steps
     * keep the last entry at that entry's own position: A1, B, A2 becomes B, A2.
     */
    private fun load(): List<AllowedController> {
        if (!Files.exists(file)) return emptyList()
        return try {
            val raw = file.readText()
            json.decodeFromString<List<StoredController>>(raw)
                .map { it.toController() }
                // Dedupe per cIdPub: behalte den ZULETZT geschriebenen Eintrag.
                .asReversed()
                .distinctBy { Base64Url.encode(it.cIdPub) }
                .asReversed()
        } catch (e: Exception) {
            // Kaputte/alte Allowlist sichtbar machen statt leere Liste.
            throw IllegalStateException("Relay-Allowlist ${file.fileName} ist nicht lesbar", e)
        }
    }

    /**
     * The file is written before the flow is updated, so if encoding or writing throws, collectors
     * keep seeing the previous list.
     */
    private suspend fun mutate(transform: (List<AllowedController>) -> List<AllowedController>) = mutex.withLock {
        val updated = transform(mutableEntries.value)
        Files.createDirectories(file.parent)
        file.writeText(json.encodeToString(updated.map { it.toStored() }))
        mutableEntries.value = updated
    }

    // --- Allowlist (für die Core) ---
    /** Lookup per Hint über den gemeinsamen Resolver [resolveHintConstantTime]; [nonceC] wird
     *  mitgereicht. */
    override suspend fun resolveByHint(hint: ByteArray, nonceC: ByteArray): AllowedController? =
        resolveHintConstantTime(pc, mutableEntries.value, hint, nonceC)

    override suspend fun add(c: AllowedController) = mutate { current ->
        // Ein Re-Pairing derselben Identität entfernt den alten Eintrag und setzt den NEUEN ans Ende.
        // Der Label des alten Eintrags (ggf. per rename() vergeben) bleibt dabei erhalten; ohne alten
        // Eintrag gilt der des neuen Pairings.
        val old = current.firstOrNull { it.cIdPub.contentEquals(c.cIdPub) }
        // Only the label is taken from the old entry. Status, keys, scopes and timestamps all come
        // from the new pairing.
        val kept = if (old != null) c.copy(label = old.label) else c
        current.filterNot { it.cIdPub.contentEquals(c.cIdPub) } + kept
    }

    /** Ist diese Controller-Identität bereits gepairt? */
    fun contains(cIdPub: ByteArray): Boolean = mutableEntries.value.any { it.cIdPub.contentEquals(cIdPub) }
    /**
     * Also stamps lastSeenAt with the current time. An unknown id leaves the list unchanged, but
     * the file is still rewritten.
     */
    override suspend fun setStatus(cIdPub: ByteArray, s: PairStatus) = update(cIdPub) { it.copy(status = s, lastSeenAt = Clock.System.now()) }
    /**
     * The entry stays in the list with its flag set. Only remove() drops it.
     */
    override suspend fun revoke(cIdPub: ByteArray) = update(cIdPub) { it.copy(revoked = true) }
    /**
     * Returns the current snapshot without taking the mutex.
     */
    override suspend fun all(): List<AllowedController> = mutableEntries.value

    // --- Verwaltung (UI) ---
    suspend fun remove(cIdPub: ByteArray) = mutate { current -> current.filterNot { it.cIdPub.contentEquals(cIdPub) } }
    /**
     * Goes through update(), so it changes the label of every entry whose cIdPub matches.
     */
    suspend fun rename(cIdPub: ByteArray, label: String) = update(cIdPub) { it.copy(label = label) }

    /** Persistiert `lastSeenAt` für die genannten Controller in EINEM mutate. */
    suspend fun touch(cIdPubs: Collection<ByteArray>, at: Instant) {
        // Skips the lock and the file write when there is nothing to stamp.
        if (cIdPubs.isEmpty()) return
        // Ids are matched by content because ByteArray equality is reference equality. Ids that
        // have no entry are ignored.
        mutate { current -> current.map { if (cIdPubs.any { id -> id.contentEquals(it.cIdPub) }) it.copy(lastSeenAt = at) else it } }
    }

    /**
     * The transform is applied to each entry whose cIdPub matches by content, and every other
     * entry is passed through unchanged.
     */
    private suspend fun update(cIdPub: ByteArray, transform: (AllowedController) -> AllowedController) =
        mutate { current -> current.map { if (it.cIdPub.contentEquals(cIdPub)) transform(it) else it } }

    // --- Mapping (Bytes ↔ Base64Url) ---
    private fun AllowedController.toStored() = StoredController(
        cIdPub = Base64Url.encode(cIdPub), label = label, scopes = scopes.toList(),
        lookupKey = Base64Url.encode(lookupKey), status = status.name,
        createdAtEpochSeconds = createdAt.epochSeconds, lastSeenAtEpochSeconds = lastSeenAt?.epochSeconds,
        revoked = revoked, expiresAtEpochSeconds = expiresAt?.epochSeconds,
        armedUntilEpochSeconds = armedUntil?.epochSeconds,
    )

    /**
     * An unknown status name or bad Base64Url throws here, and load() wraps that in its
     * IllegalStateException. Timestamps go through epochSeconds, so any sub-second part is lost on
     * a write and read round trip.
     */
    private fun StoredController.toController() = AllowedController(
        cIdPub = Base64Url.decode(cIdPub), label = label, scopes = scopes.toSet(),
        lookupKey = Base64Url.decode(lookupKey), status = PairStatus.valueOf(status),
        createdAt = Instant.fromEpochSeconds(createdAtEpochSeconds),
        lastSeenAt = lastSeenAtEpochSeconds?.let { Instant.fromEpochSeconds(it) },
        revoked = revoked,
        expiresAt = expiresAtEpochSeconds?.let { Instant.fromEpochSeconds(it) },
        armedUntil = armedUntilEpochSeconds?.let { Instant.fromEpochSeconds(it) },
    )

    /** Allowlist-Eintrag in der JSON-Datei (Bytes als Base64Url). */
    @Serializable
    private data class StoredController(
        val cIdPub: String,
        val label: String,
        val scopes: List<String>,
        val lookupKey: String,
        val status: String,      // PairStatus.name
        val createdAtEpochSeconds: Long,
        val lastSeenAtEpochSeconds: Long? = null,
        val revoked: Boolean = false,
        val expiresAtEpochSeconds: Long? = null,
        val armedUntilEpochSeconds: Long? = null,
    )
}
