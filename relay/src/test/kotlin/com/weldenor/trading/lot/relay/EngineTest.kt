/*
 * Runs the controller and desktop engines end to end over the in-memory relay. The desktop starts
 * hosting and begins pairing, the controller pairs from the QR URI, then connects a session and
 * sends commands. The first test checks that both sides show the same SAS, that an echo returns
 * its arguments, and that an unregistered command gets UNKNOWN_CMD and no audit entry. The second
 * test checks that a dispatcher exception arrives as INTERNAL and is still audited. Each test runs
 * under a 20-second timeout and cancels its scope in finally.
 */
package com.weldenor.trading.lot.relay

import com.weldenor.trading.lot.relay.command.CommandDescriptor
import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.command.MutableCommandRegistry
import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relay.engine.ControllerEngineConfig
import com.weldenor.trading.lot.relay.engine.ControllerRelayEngine
import com.weldenor.trading.lot.relay.engine.DesktopEngineConfig
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import com.weldenor.trading.lot.relay.engine.PairingApprovalGate
import com.weldenor.trading.lot.relay.engine.PairingApprovalRequest
import com.weldenor.trading.lot.relay.engine.PairingDecision
import com.weldenor.trading.lot.relay.engine.PairingOutcome
import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relay.ports.AuditEntry
import com.weldenor.trading.lot.relay.ports.AuditSink
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.ConfirmationGate
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

class EngineTest {
    private val pc = ProtocolCrypto(JcaCryptoProvider())

    @Test
    fun pairResumeAndAnswerOneCommand() = runBlocking<Unit> {
        // SupervisorJob keeps one failing engine coroutine from cancelling the others. The scope
        // is cancelled in finally so no engine coroutine outlives the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val relay = InMemoryRelay()
        val registry = MutableCommandRegistry().apply {
            // The command needs scope lot.read, which the approval below grants. It is declared
            // non-mutating and not requiring confirmation.
            register(CommandDescriptor("test.echo", "lot.read", mutating = false, requiresConfirmation = false))
        }
        val echo = object : CommandDispatcher {
            // The dispatcher returns the request's own arguments as its result, and the assertions
            // below compare against them.
            override suspend fun handle(s: ControllerSessionInfo, req: CommandRequest) = CommandResponse.ok(req.id, req.args)
        }
        val audits = mutableListOf<AuditEntry>()
        val desktop = DesktopRelayEngine(
            pc, relay, MemorySecureStore(pc.provider), MemoryAllowlist(pc), registry, echo,
            object : ConfirmationGate { override suspend fun confirm(s: ControllerSessionInfo, req: CommandRequest) = false },
            object : AuditSink { override suspend fun append(entry: AuditEntry) { audits += entry } },
            DesktopEngineConfig("mem://relay", ByteArray(16) { 9 }), scope,
        )
        val controller = ControllerRelayEngine(pc, relay, MemoryKeyStorage(pc.provider), ControllerEngineConfig(label = "Phone"), scope)
        try {
            withTimeout(20.seconds) {
                desktop.startHosting()
                // One is set by the controller's pairing callback, the other by the approval gate;
                // the assertion after pairing compares them.
                var phoneSas = ""
                var desktopSas = ""
                val flow = desktop.beginPairing(object : PairingApprovalGate {
                    override suspend fun approve(request: PairingApprovalRequest): PairingDecision {
                        desktopSas = request.sas
                        return PairingDecision(setOf("lot.read"))
                    }
                })
                controller.pair(flow.qr.toUri()) { phoneSas = it }
                // Awaiting the deferred result suspends until pairing ends. ACTIVE is the outcome
                // once msg3 is confirmed.
                assertEquals(PairingOutcome.ACTIVE, flow.result.await())
                assertEquals(phoneSas, desktopSas)

                val session = controller.connect()
                val args = JsonObject(mapOf("x" to JsonPrimitive(1)))
                val outcome = assertIs<RequestOutcome.Response>(session.request("test.echo", args))
                assertTrue(outcome.response.ok)
                assertEquals(args, outcome.response.result)
                // While the controller's session is open, the desktop lists exactly one active
                // session.
                assertEquals(1, desktop.activeSessions.value.size)
                // test.other is not in the registry, so the desktop sends back an error response,
                // not a timeout. It adds no audit entry, so the audit list still holds only the
                // echo's ok.
                val unknown = assertIs<RequestOutcome.Response>(session.request("test.other"))
                assertEquals(CommandErrorCode.UNKNOWN_CMD, unknown.response.error?.code)
                assertEquals(listOf("ok"), audits.map { it.outcome })
                session.close()
            }
        } finally {
            // stopHosting runs even when an assertion or the timeout fails.
            desktop.stopHosting()
            scope.cancel()
        }
    }

    @Test
    fun aFailingCommandIsStillAudited() = runBlocking<Unit> {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val relay = InMemoryRelay()
        val registry = MutableCommandRegistry().apply {
            register(CommandDescriptor("test.fail", "lot.read", mutating = false, requiresConfirmation = false))
        }
        val failing = object : CommandDispatcher {
            // error() throws IllegalStateException from inside the dispatcher.
            override suspend fun handle(s: ControllerSessionInfo, req: CommandRequest): CommandResponse = error("backend down")
        }
        val audits = mutableListOf<AuditEntry>()
        val desktop = DesktopRelayEngine(
            pc, relay, MemorySecureStore(pc.provider), MemoryAllowlist(pc), registry, failing,
            object : ConfirmationGate { override suspend fun confirm(s: ControllerSessionInfo, req: CommandRequest) = false },
            object : AuditSink { override suspend fun append(entry: AuditEntry) { audits += entry } },
            DesktopEngineConfig("mem://relay", ByteArray(16) { 9 }), scope,
        )
        val controller = ControllerRelayEngine(pc, relay, MemoryKeyStorage(pc.provider), ControllerEngineConfig(label = "Phone"), scope)
        try {
            withTimeout(20.seconds) {
                desktop.startHosting()
                val flow = desktop.beginPairing(object : PairingApprovalGate {
                    override suspend fun approve(request: PairingApprovalRequest) = PairingDecision(setOf("lot.read"))
                })
                controller.pair(flow.qr.toUri()) { }
                assertEquals(PairingOutcome.ACTIVE, flow.result.await())

                val session = controller.connect()
                val outcome = assertIs<RequestOutcome.Response>(session.request("test.fail"))
                // The exception reaches the controller as an error response with code INTERNAL.
                // The audit entry records the command name with that same code as its outcome.
                assertEquals(CommandErrorCode.INTERNAL, outcome.response.error?.code)
                assertEquals(listOf("test.fail" to CommandErrorCode.INTERNAL), audits.map { it.cmd to it.outcome })
                session.close()
            }
        } finally {
            desktop.stopHosting()
            scope.cancel()
        }
    }
}
