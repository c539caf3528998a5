/*
 * Serves statistics commands from controller sessions and pushes live statistics updates to the
 * sessions that subscribed. Every command enters through handle, which checks the read scope and
 * that the session is active. It then dispatches to capabilities, subscribe, trade paging, lease
 * renewal or unsubscribe. All subscriptions with the same query share one lazily started worker
 * that collects the backend's view stream and publishes each view to them, while each subscription
 * has its own sender coroutine woken through a conflated channel. Both maps and the mask state are
 * guarded by one mutex, and expired or inactive subscriptions are pruned before most operations
 * and once per second.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandCodec
import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.CommandRegistry
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.command.InnerMessage
import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.SuiteRegistry
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.wire.DataFrame
import com.weldenor.trading.lot.relay.wire.FrameCodec
import com.weldenor.trading.lot.relayclient.LotScopes
import com.weldenor.trading.lot.relayclient.LotStatsCommands
import com.weldenor.trading.lot.relayclient.LotStatsErrors
import com.weldenor.trading.lot.relayclient.LotStatsEvents
import com.weldenor.trading.lot.relayclient.model.StatsCapabilities
import com.weldenor.trading.lot.relayclient.model.StatsLease
import com.weldenor.trading.lot.relayclient.model.StatsMetrics
import com.weldenor.trading.lot.relayclient.model.StatsPayload
import com.weldenor.trading.lot.relayclient.model.StatsQuery
import com.weldenor.trading.lot.relayclient.model.StatsSubscribeArgs
import com.weldenor.trading.lot.relayclient.model.StatsSubscribed
import com.weldenor.trading.lot.relayclient.model.StatsSubscriptionArgs
import com.weldenor.trading.lot.relayclient.model.StatsTradesArgs
import com.weldenor.trading.lot.relayclient.model.StatsTradesPage
import com.weldenor.trading.lot.relayclient.model.StatsUnsubscribed
import com.weldenor.trading.lot.relayclient.model.StatsUpdate
import com.weldenor.trading.lot.relayclient.model.lotJson
import java.util.concurrent.CancellationException
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class StatsSubscriptionHost(
  parent: CoroutineScope,
  private val backend: StatsBackend,
  private val sessions: () -> List<ControllerSessionInfo>,
  private val masked: StateFlow<Boolean>,
  private val send: suspend (ControllerSessionInfo, PushEvent) -> Unit,
  private val now: () -> Instant = { Clock.System.now() },
  private val reportError: (String, Throwable) -> Unit = { message, cause ->
    Logger.getLogger(StatsSubscriptionHost::class.java.name).log(
      Level.SEVERE,
      message,
      cause,
    )
  },
) : CommandDispatcher, AutoCloseable {
  // A SupervisorJob parented to the caller's job means a failing coroutine here does not cancel
  // its siblings, while cancelling the parent or calling close still stops everything launched on
  // this scope.
  private val scope =
    CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]))
  private val mutex = Mutex()
  // Keyed by subscription id; read and written only while holding mutex.
  private val subscriptions = mutableMapOf<String, Subscription>()
  // One worker per distinct query; remove drops it when the last subscription with that query
  // goes.
  private val workers = mutableMapOf<StatsQuery, Worker>()
  // Mask state last applied to this host's data; syncMask compares it with masked.value to detect
  // a flip.
  private var maskValue = masked.value
  // Part of every revision string, so a mask flip invalidates the trade revisions and cursors that
  // clients hold.
  private var maskRevision = 0L

  // Two session infos with the same stream id and since value count as the same owner, even when
  // they are different objects.
  private data class Owner(
    val stream: String,
    val since: Instant,
  )

  private fun owner(session: ControllerSessionInfo) = Owner(session.streamId, session.since)

  fun register(registry: CommandRegistry) {
    LotStatsCommands.descriptors.forEach(registry::register)
  }

  override suspend fun handle(
    s: ControllerSessionInfo,
    req: CommandRequest,
  ): CommandResponse {
    // Checked before the try block, so a session without READ gets SCOPE_DENIED even if it is also
    // inactive.
    if (LotScopes.READ !in s.scopes) return CommandResponse.error(req.id, CommandErrorCode.SCOPE_DENIED)
    return try {
      // An inactive session throws StatsFailure here, which the catch below turns into
      // SUBSCRIPTION_EXPIRED.
      checkActive(s)
      val result =
        when (req.cmd) {
          LotStatsCommands.CAPABILITIES ->
            json(
              StatsCapabilities(
                listOf(1),
                backend.calculationProfiles,
                supportsAccountFilter = backend.supportsAccountFilter,
              ),
            )

          // Unlike the other branches this one is not wrapped in withLock, because subscribe takes
          // the mutex itself and must wait for the first view outside it.
          LotStatsCommands.SUBSCRIBE ->
            json(
              subscribe(
                s,
                lotJson.decodeFromJsonElement(StatsSubscribeArgs.serializer(), req.args),
              ),
            )

          LotStatsCommands.TRADES_QUERY ->
            mutex.withLock {
              prune()
              syncMask()
              page(
                s,
                req,
                lotJson.decodeFromJsonElement(StatsTradesArgs.serializer(), req.args),
              )
            }

          LotStatsCommands.RENEW ->
            mutex.withLock {
              prune()
              syncMask()
              val sub =
                owned(
                  s,
                  lotJson.decodeFromJsonElement(StatsSubscriptionArgs.serializer(), req.args).subscriptionId,
                )
              // Renewal sets the lease to 60 seconds from now rather than extending the old
              // expiry.
              sub.expires = now() + 60.seconds
              json(StatsLease(sub.id, sub.expires.epochSeconds))
            }

          LotStatsCommands.UNSUBSCRIBE ->
            mutex.withLock {
              prune()
              val id =
                lotJson.decodeFromJsonElement(StatsSubscriptionArgs.serializer(), req.args).subscriptionId
              // An unknown, expired or foreign id is silently ignored, and the reply still echoes
              // the id.
              subscriptions[id]?.takeIf { owner(it.session) == owner(s) }?.let(::remove)
              json(StatsUnsubscribed(id))
            }

          else -> return CommandResponse.error(req.id, CommandErrorCode.UNKNOWN_CMD)
        }
      // If the OK response would not fit in one frame the command fails with LIMIT_REACHED; for
      // subscribe the subscription just created is removed first so it does not linger.
      CommandResponse.ok(req.id, result).also {
        if (fits(s, InnerMessage.Response(it))) return@handle it
        if (req.cmd == LotStatsCommands.SUBSCRIBE) {
          val id = lotJson.decodeFromJsonElement(StatsSubscribed.serializer(), result).lease.subscriptionId
          mutex.withLock { subscriptions[id]?.let(::remove) }
        }
        fail(LotStatsErrors.LIMIT_REACHED)
      }
    } catch (failure: StatsFailure) {
      CommandResponse.error(req.id, failure.code)
    } catch (e: SerializationException) {
      CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS)
    } catch (e: IllegalArgumentException) {
      CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS)
    } catch (e: TimeoutCancellationException) {
      // This catch must stay before the CancellationException one, since timeouts are a subclass;
      // it covers subscribe waiting too long for its first view.
      CommandResponse.error(req.id, CommandErrorCode.NOT_READY)
    } catch (cause: CancellationException) {
      throw cause
    } catch (cause: Exception) {
      reportError("Statistik-Kommando ${req.cmd} fehlgeschlagen", cause)
      CommandResponse.error(req.id, CommandErrorCode.INTERNAL)
    }
  }

  private suspend fun subscribe(
    session: ControllerSessionInfo,
    args: StatsSubscribeArgs,
  ): StatsSubscribed {
    // For example, version 2 or a 129-character client id throws IllegalArgumentException, which
    // handle maps to BAD_ARGS.
    require(args.version == 1 && args.clientSubscriptionId.length <= 128)
    require(args.query.accountId == null || backend.supportsAccountFilter)
    backend.validate(args.query)
    val subscription =
      mutex.withLock {
        prune()
        syncMask()
        checkActive(session)
        // Re-subscribing with the same owner and client id returns the existing subscription when
        // the arguments match; the same id with different arguments fails with BAD_ARGS.
        subscriptions.values.firstOrNull {
          owner(it.session) == owner(session) &&
            it.args.clientSubscriptionId == args.clientSubscriptionId
        }?.let {
          require(it.args == args)
          return@withLock it
        }
        // At most 32 subscriptions in total and 8 per owner; a ninth from one owner fails.
        if (subscriptions.size >= 32 || subscriptions.values.count {
            owner(it.session) == owner(session)
          } >= 8
        ) {
          fail(LotStatsErrors.LIMIT_REACHED)
        }
        Subscription(session, args, now() + 60.seconds).also { created ->
          subscriptions[created.id] = created
          created.sender = scope.launch { created.sendUpdates() }
          val worker =
            workers.getOrPut(args.query) {
              Worker().also { w ->
                w.job =
                  scope.launch(start = CoroutineStart.LAZY) {
                    try {
                      backend.observe(args.query).collect { view ->
                        mutex.withLock {
                          // A worker that has been removed, or replaced for the same query, drops
                          // its views.
                          if (workers[args.query] !== w) return@withLock
                          prune()
                          syncMask()
                          w.latest = view
                          // Publishing works on a snapshot because publish may remove
                          // subscriptions from the map.
                          subscriptions.values
                            .filter { it.args.query == args.query }
                            .toList()
                            .forEach { subscription -> subscription.publish(view) }
                        }
                      }
                    } catch (cause: CancellationException) {
                      throw cause
                    } catch (cause: Exception) {
                      // A failing backend stream fails every pending subscribe for the query with
                      // INTERNAL and removes those subscriptions; removing the last one also
                      // cancels this worker.
                      mutex.withLock {
                        reportError("Statistik-Worker fehlgeschlagen: ${args.query}", cause)
                        subscriptions.values
                          .filter { it.args.query == args.query }
                          .toList()
                          .forEach { subscription ->
                            subscription.ready.completeExceptionally(
                              StatsFailure(CommandErrorCode.INTERNAL),
                            )
                            remove(subscription)
                          }
                      }
                    }
                  }
              }
            }
          // A worker that already has a view completes the new subscription at once instead of
          // waiting for the next emission.
          worker.latest?.let { created.publish(it) }
          worker.job.start()
        }
      }
    return try {
      // Waiting happens outside the mutex so the worker can publish; no view within 20 seconds
      // becomes NOT_READY in handle.
      withTimeout(20.seconds) {
        subscription.ready.await()
      }
      mutex.withLock {
        prune()
        syncMask()
        // Checked again because the subscription may have been pruned while waiting.
        owned(session, subscription.id)
        val view = workers.getValue(args.query).latest ?: fail(CommandErrorCode.NOT_READY)
        // Because update returns the unchanged last update, the reply carries the sequence of the
        // first published update.
        val update = subscription.update(view)
        StatsSubscribed(
          StatsLease(subscription.id, subscription.expires.epochSeconds),
          update,
        )
      }
    } catch (cause: Exception) {
      // NonCancellable lets the cleanup run even when the caller was cancelled.
      withContext(NonCancellable) {
        mutex.withLock {
          if (subscriptions[subscription.id] === subscription) remove(subscription)
        }
      }
      throw cause
    }
  }

  private class Subscription(
    val session: ControllerSessionInfo,
    val args: StatsSubscribeArgs,
    var expires: Instant,
  ) {
    val id = Uuid.random().toString()
    /**
     * Completed by the first successful publish; completed exceptionally on removal or when an
     * event is too large.
     */
    val ready = CompletableDeferred<Unit>()
    /**
     * Increases only when an update's content changes.
     */
    var sequence = 0L
    var last: StatsUpdate? = null
    /**
     * The view that trade pages are served from, so cursor offsets stay consistent across pages;
     * cleared on a revision change or mask flip.
     */
    var pageView: StatsView? = null
    /**
     * Maps an opaque cursor token to a start offset in pageView.trades.
     */
    val cursors = mutableMapOf<String, Int>()
    /**
     * Conflated, so several pending signals collapse into one and the sender delivers only the
     * newest state.
     */
    val signals = Channel<Unit>(Channel.CONFLATED)
    lateinit var sender: Job
  }

  private class Worker {
    var latest: StatsView? = null
    lateinit var job: Job
  }

  // Callers hold the mutex and call this before reading maskValue, so they see the current mask.
  private fun syncMask() {
    if (maskValue == masked.value) return
    maskValue = masked.value
    maskRevision += 1
    subscriptions.values.forEach { item ->
      item.pageView = null
      item.cursors.clear()
    }
  }

  // For example, dataRevision 7 and maskRevision 2 give "7:2".
  private fun StatsView.revision() = "$dataRevision:$maskRevision"

  private fun Subscription.update(v: StatsView): StatsUpdate {
    val payload =
      when (val p = v.payload) {
        is StatsPayload.Overview ->
          if (
            maskValue
          ) {
            p.copy(
              metrics = StatsMetrics(),
              strategies = p.strategies.map {
                it.copy(
                  netPnl = null,
                )
              },
            )
          } else {
            p
          }

        is StatsPayload.Strategy ->
          p.copy(metrics = if (maskValue) StatsMetrics() else p.metrics, tradesRevision = v.revision())

        is StatsPayload.Trade ->
          if (maskValue) {
            p.copy(
              dailyPnl = null,
              unrealizedPnl = null,
            )
          } else {
            p
          }
      }
    val candidate =
      StatsUpdate(
        id,
        args.clientSubscriptionId,
        sequence,
        v.revision(),
        v.asOf,
        args.query,
        payload,
        v.currency,
        v.period,
        v.quality,
        maskValue,
      )
    // If nothing but asOf differs from the last update, that same instance is returned and the
    // sequence does not change; publish detects this by identity.
    last?.takeIf { it.copy(asOf = candidate.asOf) == candidate }
      ?.let { return it }
    // A new revision makes the paging snapshot and its cursors invalid.
    if (last?.revision != candidate.revision) {
      pageView = null
      cursors.clear()
    }
    sequence += 1
    return candidate.copy(sequence = sequence).also { last = it }
  }

  private suspend fun Subscription.publish(v: StatsView) {
    syncMask()
    // Inactive or expired subscriptions are skipped here and left for prune to remove.
    if (!active(session) || expires <= now()) return
    val previous = last
    val update = update(v)
    if (update === previous) return
    val event = PushEvent(LotStatsEvents.UPDATE, json(update))
    // An event too large for a frame removes the subscription and fails a pending subscribe with
    // LIMIT_REACHED.
    if (!fits(session, InnerMessage.Event(event))) {
      ready.completeExceptionally(StatsFailure(LotStatsErrors.LIMIT_REACHED))
      remove(this)
      return
    }
    // The first update is not signalled because the subscribe reply carries it; later ones wake
    // the sender.
    if (previous != null) signals.trySend(Unit)
    ready.complete(Unit)
  }

  // The sender rebuilds the event from the worker's latest view when it wakes, so it sends the
  // current state rather than each intermediate one.
  private suspend fun Subscription.sendUpdates() {
    for (ignored in signals) {
      val event =
        mutex.withLock {
          prune()
          syncMask()
          // Ends this round if the subscription was removed in the meantime.
          if (subscriptions[id] !== this) return@withLock null
          workers[args.query]?.latest?.let { v ->
            PushEvent(
              LotStatsEvents.UPDATE,
              json(update(v)),
            ).also { update ->
              if (!fits(session, InnerMessage.Event(update))) {
                remove(this)
                return@withLock null
              }
            }
          }
        } ?: continue
      // Sending happens outside the mutex so slow delivery does not block others; a timeout or
      // error removes the subscription and ends the loop.
      try {
        withTimeout(5.seconds) { send(session, event) }
      } catch (cause: TimeoutCancellationException) {
        reportError("Statistik-Update konnte nicht rechtzeitig zugestellt werden", cause)
        mutex.withLock { remove(this) }
        return
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Exception) {
        reportError("Statistik-Update fehlgeschlagen", cause)
        mutex.withLock { remove(this) }
        return
      }
    }
  }

  init {
    // Drops expired and inactive subscriptions once per second.
    scope.launch {
      while (isActive) {
        delay(1.seconds)
        mutex.withLock { prune() }
      }
    }
    scope.launch {
      // Each mask value republishes the latest view to every subscription; unchanged updates are
      // deduplicated, so no extra events go out.
      masked.collect {
        mutex.withLock {
          syncMask()
          subscriptions.values.toList().forEach { sub ->
            workers[sub.args.query]?.latest?.let { sub.publish(it) }
          }
        }
      }
    }
  }

  // Runs with the mutex held by handle.
  private fun page(
    session: ControllerSessionInfo,
    req: CommandRequest,
    args: StatsTradesArgs,
  ): JsonObject {
    val sub = owned(session, args.subscriptionId)
    // Only strategy subscriptions have trade pages; other queries fail with BAD_ARGS.
    require(sub.args.query is StatsQuery.Strategy)
    val latest = workers.getValue(sub.args.query).latest ?: fail(CommandErrorCode.NOT_READY)
    // After a data change or mask flip the revision differs, so the client must start paging
    // again.
    if (args.tradesRevision != latest.revision()) fail(LotStatsErrors.REVISION_CHANGED)
    // The first page captures the current view, and later pages reuse that snapshot.
    val view = sub.pageView ?: latest.also { sub.pageView = it }
    // An unknown cursor fails with BAD_ARGS; no cursor starts at offset 0.
    val start = args.cursor?.let { sub.cursors[it] ?: fail(CommandErrorCode.BAD_ARGS) } ?: 0
    // For example, pageSize 100 with 120 trades from start 100 gives 20 rows.
    val max = minOf(args.pageSize, 50, view.trades.size - start)
    // Shrinks the page until the response fits into a single frame.
    for (size in max downTo 0) {
      val end = start + size
      val next =
        if (end < view.trades.size) {
          // Reuses an existing token for the same offset so repeated requests do not grow the
          // cursor map.
          sub.cursors.entries.firstOrNull { it.value == end }?.key ?: Uuid.random().toString()
        } else {
          null
        }
      val rows = view.trades.subList(start, end).map {
        if (maskValue) {
          it.copy(
            netPnl = null,
          )
        } else {
          it
        }
      }
      val page =
        StatsTradesPage(
          sub.id,
          args.tradesRevision,
          view.asOf,
          rows,
          next,
          view.currency,
          maskValue,
        )
      val data = json(page)
      if (fits(session, InnerMessage.Response(CommandResponse.ok(req.id, data)))) {
        // If not even an empty page leaves room for a cursor while rows remain, paging cannot move
        // forward.
        if (size == 0 && end < view.trades.size) fail(LotStatsErrors.LIMIT_REACHED)
        next?.let {
          // Each subscription keeps at most 4,096 distinct cursors.
          if (sub.cursors.size >= 4_096 && it !in
            sub.cursors
          ) {
            fail(LotStatsErrors.LIMIT_REACHED)
          }
          sub.cursors[it] = end
        }
        return data
      }
    }
    fail(LotStatsErrors.LIMIT_REACHED)
  }

  // Lets the owner prune right after the session list changes instead of waiting for the periodic
  // pass.
  suspend fun sessionsChanged() {
    mutex.withLock { prune() }
  }

  private fun active(s: ControllerSessionInfo) =
    sessions().any {
      // Active means same owner, the same public key bytes and READ still granted.
      owner(it) == owner(s) && it.cIdPub.contentEquals(s.cIdPub) && LotScopes.READ in it.scopes
    }

  private fun checkActive(s: ControllerSessionInfo) {
    if (!active(s)) fail(LotStatsErrors.SUBSCRIPTION_EXPIRED)
  }

  private fun owned(
    s: ControllerSessionInfo,
    id: String,
  ): Subscription {
    // Unknown, foreign, expired or inactive all give the same SUBSCRIPTION_EXPIRED.
    val sub =
      subscriptions[id]
        ?.takeIf {
          owner(it.session) == owner(s) &&
            it.expires > now() &&
            active(it.session)
        }
        ?: fail(LotStatsErrors.SUBSCRIPTION_EXPIRED)
    return sub
  }

  // Must be called with the mutex held.
  private fun prune() {
    subscriptions.values
      .filterNot { it.expires > now() && active(it.session) }
      .toList()
      .forEach(::remove)
  }

  // Closing the channel ends the sender's loop, and the worker is cancelled once no subscription
  // uses its query.
  private fun remove(sub: Subscription) {
    subscriptions.remove(sub.id)
    sub.signals.close()
    sub.sender.cancel()
    sub.ready.completeExceptionally(StatsFailure(LotStatsErrors.SUBSCRIPTION_EXPIRED))
    if (subscriptions.values.none { it.args.query == sub.args.query }) {
      workers.remove(sub.args.query)?.job?.cancel()
    }
  }

  override fun close() {
    scope.cancel()
  }

  private class StatsFailure(
    val code: String,
  ) : RuntimeException(code)

  // Returning Nothing lets fail stand on the right of an elvis operator.
  private fun fail(code: String): Nothing = throw StatsFailure(code)

  private inline fun <reified T> json(value: T) =
    lotJson.parseToJsonElement(
      lotJson.encodeToString(lotJson.serializersModule.serializer<T>(), value),
    ).jsonObject

  // Estimates the frame size without encrypting, comparing both the inner message and the whole
  // frame with MAX_BYTES.
  private fun fits(
    s: ControllerSessionInfo,
    inner: InnerMessage,
  ): Boolean {
    val innerSize = CommandCodec.encode(inner).size
    if (innerSize > MAX_BYTES) return false
    val suite = SuiteRegistry.get(s.chosenSuite)
    // Base64 length of the encrypted payload plus 16 extra bytes, added to the empty frame envelope.
    val ciphertext = ((innerSize + 16) * 4 + 2) / 3
    val frame =
      FrameCodec.encode(
        DataFrame(
          streamId = s.streamId,
          n = Long.MAX_VALUE,
          nonce = if (suite.randomNonce) Base64Url.encode(ByteArray(suite.nonceLength)) else null,
          ct = "",
        ),
      ).encodeToByteArray().size
    return frame + ciphertext <= MAX_BYTES
  }

  companion object {
    /**
     * Size limit in bytes for the inner message and for the whole encoded frame.
     */
    private const val MAX_BYTES = 65_536
  }
}
