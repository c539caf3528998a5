/*
 * Keeps a table of heart-rate sources announced by controller sessions, lets the desktop start and
 * stop a recording on one device, and pushes demand events that tell a source which subscription
 * to feed. Commands arrive through handle, which takes the mutex, prunes expired entries, then
 * registers, removes or accepts published samples. Accepted packets are appended to recordings,
 * and the live reading updates state. A background loop prunes every second and re-sends demand to
 * the selected source every 15 ticks. Every access to sources, selected, revision and the reading
 * timestamps happens inside mutex.withLock.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.CommandRegistry
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relayclient.HeartRateDemand
import com.weldenor.trading.lot.relayclient.HeartRateProtocol
import com.weldenor.trading.lot.relayclient.HeartRatePublishArgs
import com.weldenor.trading.lot.relayclient.HeartRateSample
import com.weldenor.trading.lot.relayclient.HeartRateSourceArgs
import com.weldenor.trading.lot.relayclient.LotScopes
import com.weldenor.trading.lot.relayclient.model.lotJson
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/** Tracks heart-rate sources announced by controller sessions and sends demand to the selected one. */
class HeartRateSubscriptionHost(
    parent: CoroutineScope,
    private val sessions: () -> List<ControllerSessionInfo>,
    private val send: suspend (ControllerSessionInfo, PushEvent) -> Unit,
    private val now: () -> Instant = { Clock.System.now() },
    private val reportError: (String, Throwable) -> Unit = { message, cause ->
        Logger.getLogger(HeartRateSubscriptionHost::class.java.name)
            .log(Level.WARNING, message, cause)
    },
) : CommandDispatcher, AutoCloseable {
    // Key for one source. A session that reconnects with a different since value yields a new
    // Owner, so its old entry is dropped by prune as inactive. Only device is matched by start and
    // by the device list.
    private data class Owner(
        val stream: String,
        val since: Instant,
        val device: String,
    )

    // An ended subscription keeps accepting late packets for its recording until it expires.
    private class ClosedRecording(
        val id: String,
        var sequence: Long,
        val expires: Instant,
    )

    // The SupervisorJob is a child of the parent's Job, so one failed send does not cancel the
    // tick loop or other sends. close cancels only this scope.
    private val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
    // One Source per Owner. id is the announced source id, and expires is its lease, which each
    // SOURCE command extends.
    private class Source(
        val session: ControllerSessionInfo,
        val id: String,
        var expires: Instant,
    ) {
        /**
         * Set to a fresh UUID by select and cleared by stop. A Source created to replace another
         * starts with null here.
         */
        var subscription: String? = null
        /**
         * Starts at -1 so that the first publish with sequence 0 is accepted. select resets it for
         * every new subscription.
         */
        var sampleSequence = -1L
        /**
         * Subscriptions parked by stop, keyed by subscription id. prune removes each entry once
         * its expiry passes.
         */
        val closed: MutableMap<String, ClosedRecording> = linkedMapOf()
    }
    private val mutex = Mutex()
    // Insertion-ordered map, so lastOrNull finds the newest matching Owner. Replacing the value
    // for an existing key keeps that key's original position.
    private val sources = linkedMapOf<Owner, Source>()
    private var selected: Source? = null
    // Bumped by every demand built and by every REMOVE reply, so the numbers a session sees only
    // grow.
    private var revision = 0L
    // Local receive time and sensor epoch-millis of the last shown reading. Both drive the
    // staleness check in prune, and measuredAt also rejects out-of-order readings.
    private var receivedAt: Instant? = null
    private var measuredAt: Long? = null
    private val mutableState = MutableStateFlow(HeartRateSessionState())
    private val mutableRecordings = MutableStateFlow<List<HeartRateRecordingBatch>>(emptyList())
    val state = mutableState.asStateFlow()
    val recordings = mutableRecordings.asStateFlow()

    // The delay comes first, so the first prune runs one second after construction. With ticks at
    // 15, 30 and so on, demand is re-pushed every 15 seconds as long as a source stays selected.
    init {
        scope.launch {
            var ticks = 0
            while (isActive) {
                delay(1.seconds)
                mutex.withLock {
                    prune()
                    if (++ticks % 15 == 0) selected?.let { signal(it) }
                }
            }
        }
    }

    private fun owner(session: ControllerSessionInfo) =
        Owner(session.streamId, session.since, Base64Url.encode(session.cIdPub))

    // Adds every heart-rate command descriptor to the registry so that requests can be routed to
    // handle.
    fun register(registry: CommandRegistry) {
        HeartRateProtocol.descriptors.forEach(registry::register)
    }

    // Returns true without changes if already running on the same device. It returns false if
    // running on another device or if no source for deviceId survives prune. Each successful start
    // gets a new recordingId and a zeroed packet count.
    suspend fun start(deviceId: String): Boolean = mutex.withLock {
        prune()
        if (state.value.running) return@withLock state.value.deviceId == deviceId
        val source = sources.values.lastOrNull { owner(it.session).device == deviceId }
            ?: return@withLock false
        mutableState.value = state.value.copy(
            running = true, deviceId = deviceId, bpm = null, status = "waiting",
            recordingId = Uuid.random().toString(), recordedPackets = 0L,
        )
        select(source)
        true
    }

    // The old subscription is parked under the current recordingId with its last accepted
    // sequence, so late packets still land in that recording for 45 seconds. The signal pushes a
    // demand without a subscription to the old source. Calling it while idle just rewrites the
    // idle state.
    suspend fun stop() = mutex.withLock {
        val old = selected
        selected = null
        receivedAt = null
        measuredAt = null
        mutableState.value = state.value.copy(running = false, deviceId = null, bpm = null, status = "idle")
        if (old != null) {
            old.subscription?.let {
                old.closed[it] = ClosedRecording(
                    state.value.recordingId ?: throw IllegalArgumentException("Required value was null."),
                    old.sampleSequence,
                    now() + 45.seconds,
                )
            }
            old.subscription = null
            signal(old)
        }
    }

    // Lets a session-list change drop departed sources right away instead of on the next tick.
    suspend fun sessionsChanged() = mutex.withLock { prune() }

    // Scope is checked before the mutex is taken. The non-local returns inside withLock still
    // release the lock because withLock is inline with a finally. A caller missing from sessions()
    // after prune gets EXPIRED.
    override suspend fun handle(s: ControllerSessionInfo, req: CommandRequest): CommandResponse {
        if (!s.scopes.contains(LotScopes.READ)) return CommandResponse.error(req.id, CommandErrorCode.SCOPE_DENIED)
        return try {
            val response = mutex.withLock {
                prune()
                if (sessions().none { owner(it) == owner(s) }) {
                    return CommandResponse.error(req.id, HeartRateProtocol.EXPIRED)
                }
                when (req.cmd) {
                    HeartRateProtocol.SOURCE -> {
                        val args = lotJson.decodeFromJsonElement(HeartRateSourceArgs.serializer(), req.args)
                            .also(::validate)
                        // Same owner and same id reuses the entry. Otherwise a new Source replaces
                        // it. At most 32 owners are held: a 33rd gets BAD_ARGS, but any of the 32
                        // may switch its id. reconcile runs before demand, so a replaced selected
                        // source is re-selected first and the reply already carries its new
                        // subscription.
                        val source = sources[owner(s)]?.takeIf { it.id == args.sourceId }
                            ?: run {
                                require(sources.size < 32 || sources[owner(s)] != null)
                                val old = sources[owner(s)]
                                if (old === selected) { selected = null; clearReading() }
                                Source(s, args.sourceId, now() + HeartRateProtocol.LEASE_SECONDS.seconds).also { sources[owner(s)] = it }
                            }
                        source.expires = now() + HeartRateProtocol.LEASE_SECONDS.seconds
                        reconcile()
                        demand(source)
                    }
                    HeartRateProtocol.REMOVE -> {
                        val args = lotJson.decodeFromJsonElement(HeartRateSourceArgs.serializer(), req.args)
                            .also(::validate)
                        // Removes only when the id matches. A REMOVE for an unknown id still gets
                        // a reply and still bumps revision.
                        sources[owner(s)]?.takeIf { it.id == args.sourceId }?.let {
                            sources.remove(owner(s))
                            if (it === selected) {
                                selected = null
                                clearReading()
                            }
                            reconcile()
                        }
                        HeartRateDemand(args.sourceId, ++revision)
                    }
                    HeartRateProtocol.PUBLISH -> {
                        // Every check happens before the source lookup, and any failing require or
                        // decode becomes BAD_ARGS.
                        val args = lotJson.decodeFromJsonElement(HeartRatePublishArgs.serializer(), req.args)
                        require(args.version == HeartRateProtocol.VERSION && args.sequence >= 0)
                        validateSample(args.sample, allowEmpty = true)
                        require(args.samples.size <= HeartRateProtocol.MAX_BATCH_PACKETS)
                        require(args.samples.sumOf { it.rrIntervalsMillis.size } <= HeartRateProtocol.MAX_BATCH_RR_INTERVALS)
                        args.samples.forEach { validateSample(it, allowEmpty = false) }
                        val source = sources[owner(s)]
                            ?: return CommandResponse.error(req.id, HeartRateProtocol.EXPIRED)
                        if (source.id != args.sourceId) {
                            return CommandResponse.error(req.id, HeartRateProtocol.EXPIRED)
                        }
                        // live means packets for the selected source's current subscription.
                        // closed means a parked subscription that has not yet expired. If neither
                        // applies, accepted is false and the packets are dropped, but a demand is
                        // still returned. Example: with last sequence 4, sequence 4 is rejected
                        // and 5 is accepted.
                        val live = source === selected && args.subscriptionId == source.subscription
                        val closed = source.closed[args.subscriptionId]?.takeIf { now() < it.expires }
                        // Only sequences newer than the last accepted one are recorded.
                        val accepted = (if (live) source.sampleSequence else closed?.sequence)
                            ?.let { args.sequence > it } ?: false
                        if (accepted) {
                            // Batched samples take precedence. Without them, the single sample
                            // counts as a packet only if it carries a timestamp.
                            val packets = args.samples.ifEmpty {
                                listOfNotNull(args.sample.takeIf { it.measuredAtMillis != null })
                            }
                            if (packets.isNotEmpty()) {
                                mutableRecordings.value = mutableRecordings.value + HeartRateRecordingBatch(
                                    if (live) {
                                        state.value.recordingId
                                            ?: throw IllegalArgumentException("Required value was null.")
                                    } else {
                                        closed?.id
                                            ?: throw IllegalArgumentException("Required value was null.")
                                    },
                                    owner(source.session).device,
                                    args.subscriptionId,
                                    args.sequence,
                                    now().toEpochMilliseconds(),
                                    packets,
                                )
                                // A late packet from a parked subscription still counts when its
                                // recording is the current one. That is true after stop until the
                                // next start replaces recordingId.
                                if (live || closed?.id == state.value.recordingId) {
                                    mutableState.value = state.value.copy(
                                        recordedPackets = state.value.recordedPackets + packets.size,
                                    )
                                }
                            }
                            // The sequence advances even when no packet was recorded, so a replay
                            // of the same number is refused later.
                            if (live) source.sampleSequence = args.sequence else requireNotNull(closed).sequence = args.sequence
                            if (live) {
                                val at = args.sample.measuredAtMillis
                                val age = at?.let { now().toEpochMilliseconds() - it }
                                // A reading is shown only if its age is between -5,000 and 9,999
                                // ms. With now at 100,000 ms, a timestamp of 95,000 (age 5,000) is
                                // shown, and one of 85,000 (age 15,000) clears the display.
                                if (at == null || age == null || age !in -5_000..9_999) {
                                    clearReading()
                                } else {
                                    val previous = measuredAt
                                    // An older measurement than the one shown is ignored and
                                    // neither updates nor clears the display.
                                    if (previous == null || at >= previous) {
                                        receivedAt = now()
                                        measuredAt = at
                                        val bpm = args.sample.bpm
                                        // A null sensorContact counts as contact. Only an explicit
                                        // false, a null bpm or a bpm of 0 yields "waiting".
                                        val receiving = bpm != null
                                            && bpm > 0
                                            && args.sample.sensorContact != false
                                        mutableState.value = state.value.copy(
                                            bpm = if (receiving) bpm else null,
                                            status = if (receiving) "receiving" else "waiting",
                                        )
                                    }
                                }
                            }
                        }
                        // Every accepted or rejected publish answers with the current demand, so
                        // the source learns its subscription.
                        demand(source)
                    }
                    else -> return CommandResponse.error(req.id, CommandErrorCode.UNKNOWN_CMD)
                }
            }
            // The response is encoded to text and parsed back to get a JsonObject for
            // CommandResponse.
            CommandResponse.ok(req.id, lotJson.parseToJsonElement(lotJson.encodeToString(response)).jsonObject)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IllegalArgumentException) {
            CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS)
        } catch (cause: Exception) {
            reportError("Herzfrequenz-Kommando fehlgeschlagen: ${req.cmd}", cause)
            CommandResponse.error(req.id, CommandErrorCode.INTERNAL)
        }
    }

    // bpm and timestamp must both be present or both absent. Both absent is allowed only for the
    // single sample. RR intervals require a timestamp, and each must be finite and at most
    // 65,535,000/1,024 ≈ 63,999.02.
    private fun validateSample(sample: HeartRateSample, allowEmpty: Boolean) {
        val bpm = sample.bpm
        val timestamp = sample.measuredAtMillis
        val intervals = sample.rrIntervalsMillis
        require(bpm == null || bpm in 0..65535)
        require((bpm == null) == (timestamp == null))
        require(allowEmpty || timestamp != null)
        require(timestamp == null || timestamp >= 0)
        require(intervals.size <= HeartRateProtocol.MAX_RR_INTERVALS)
        require(timestamp != null || intervals.isEmpty())
        require(intervals.all { it.toDouble().let { value -> value.isFinite() && value in 0.0..65_535_000.0 / 1_024 } })
    }

    // Checks that the protocol version matches and the source id is 1 to 128 characters.
    private fun validate(args: HeartRateSourceArgs) {
        require(args.version == HeartRateProtocol.VERSION && args.sourceId.length in 1..128)
    }

    // The new subscription id makes packets tagged with the previous one non-live. Those packets
    // are accepted only if stop parked that subscription.
    private fun select(source: Source) {
        selected = source
        source.subscription = Uuid.random().toString()
        source.sampleSequence = -1L
        clearReading()
        signal(source)
    }

    // Status is idle when not running, offline when running with nothing selected, and waiting
    // otherwise. Callers therefore clear selected before calling this.
    private fun clearReading() {
        receivedAt = null
        measuredAt = null
        mutableState.value = state.value.copy(
            bpm = null,
            status = if (!state.value.running) "idle" else if (selected == null) "offline" else "waiting",
        )
    }

    // The device list is deduplicated by device id, keeping the first source. The auto-select lets
    // a device that reappears after pruning resume a running recording with a fresh subscription.
    private fun reconcile() {
        mutableState.value = state.value.copy(
            devices = sources.values.map {
                HeartRateDevice(owner(it.session).device, it.session.label)
            }.distinctBy { it.id },
        )
        if (state.value.running && selected == null) {
            sources.values.lastOrNull { owner(it.session).device == state.value.deviceId }
                ?.let(::select)
        }
    }

    // Steps run in order: expired parked subscriptions go, then sources whose session vanished or
    // whose lease ran out. The selection is dropped if its Source object is gone, stale readings
    // are cleared, and reconcile rebuilds the device list.
    private fun prune() {
        sources.values.forEach { it.closed.entries.removeAll { (_, cache) -> now() >= cache.expires } }
        val active = sessions().map(::owner).toSet()
        sources.entries.removeAll { it.key !in active || now() >= it.value.expires }
        if (selected?.let { value -> sources.values.none { it === value } } == true) {
            selected = null
            clearReading()
        }
        // Staleness is judged by both the local receive time and the sensor's own timestamp.
        // Either one exceeding MAX_AGE_MILLIS clears the reading.
        if (receivedAt?.let { now() - it >= HeartRateProtocol.MAX_AGE_MILLIS.milliseconds } == true) {
            clearReading()
        } else if (measuredAt?.let { now().toEpochMilliseconds() - it >= HeartRateProtocol.MAX_AGE_MILLIS } == true) {
            clearReading()
        }
        reconcile()
    }

    // Only the selected source gets its subscriptionId. Each call consumes one revision.
    private fun demand(source: Source) = HeartRateDemand(
        sourceId = source.id,
        sequence = ++revision,
        subscriptionId = source.subscription.takeIf { source === selected },
        supportsBatches = true,
    )

    // The demand is built synchronously under the caller's lock, fixing its revision. Only the
    // send runs in the background, with a 3-second timeout. TimeoutCancellationException must be
    // caught before CancellationException, since it is a subclass. Failures are logged and not
    // retried, apart from the periodic re-push.
    private fun signal(source: Source) {
        val event = PushEvent(
            HeartRateProtocol.DEMAND,
            lotJson.parseToJsonElement(lotJson.encodeToString(demand(source))).jsonObject,
        )
        scope.launch {
            try {
                withTimeout(3_000) { send(source.session, event) }
            } catch (cause: TimeoutCancellationException) {
                reportError("Herzfrequenz-Abo konnte nicht zugestellt werden", cause)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                reportError("Herzfrequenz-Abo konnte nicht zugestellt werden", cause)
            }
        }
    }

    // Cancels the tick loop and any pending sends, then resets both flows without taking the
    // mutex.
    override fun close() {
        scope.cancel()
        mutableState.value = HeartRateSessionState()
        mutableRecordings.value = emptyList()
    }
}
