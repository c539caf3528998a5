/*
 * Runs one desktop-side pairing attempt over its own relay connection. It waits for the
 * controller's acceptance, asks the approval gate, records the controller in the allowlist as
 * pending, sends the scoped reply, then waits for an acknowledgement. Every path completes the
 * shared deferred with exactly one outcome, and cleanup runs whatever happens.
 */
package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.pairing.PairingDesktop
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relay.wire.CloseFrame
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun DesktopRelayEngine.beginPairingSteps(
    pairingConn: RelayConnection,
    result: CompletableDeferred<PairingOutcome>,
    approvalGate: PairingApprovalGate,
    pd: PairingDesktop,
) {
    try {
        val c = pairingConn
        // withTimeoutOrNull turns a step that overruns pairingStepTimeout into null, which is
        // reported as FAILED.
        val accepted = withTimeoutOrNull(config.pairingStepTimeout) { awaitAccepted(c, pd) }
        if (accepted == null) {
            result.complete(PairingOutcome.FAILED)
        } else {
            val decision = approvalGate.approve(
                PairingApprovalRequest(
                    cIdPub = accepted.cIdPub,
                    label = accepted.label,
                    ua = accepted.ua,
                    sas = accepted.sas,
                ),
            )
            // A null decision from the gate counts as a rejection, and nothing is added to the
            // allowlist.
            if (decision == null) {
                result.complete(PairingOutcome.REJECTED)
            } else {
                // The entry is stored as PENDING_ACK before msg2 is sent, so a controller whose
                // ack never arrives stays recorded as pending.
                allowlist.add(
                    AllowedController(
                        cIdPub = accepted.cIdPub,
                        label = accepted.label,
                        scopes = decision.scopes,
                        lookupKey = accepted.lookupKey,
                        status = PairStatus.PENDING_ACK,
                        createdAt = clock.now(),
                        null,
                        false,
                        null,
                        null,
                    ),
                )
                c.send(pd.buildMsg2(decision.scopes.toList()))

                val acked = withTimeoutOrNull(config.pairingStepTimeout) { awaitAcked(c, pd) }
                // Only an explicit true activates the entry; false or a timeout (null) leaves it
                // PENDING_ACK and reports that.
                if (acked == true) {
                    allowlist.setStatus(accepted.cIdPub, PairStatus.ACTIVE)
                    result.complete(PairingOutcome.ACTIVE)
                } else {
                    result.complete(PairingOutcome.PENDING_ACK)
                }
                // Best effort: the outcome is already settled, so a failed close frame is ignored.
                try {
                    c.send(CloseFrame(sid = pd.sidB64, reason = "paired"))
                } catch (_: Exception) {
                }
            }
        }
    } catch (_: Exception) {
        // Any exception from the earlier steps maps to FAILED.
        result.complete(PairingOutcome.FAILED)
    } finally {
        // Runs on every path, before the connection is closed; a failing close is ignored.
        pd.burn()
        try {
            pairingConn.close()
        } catch (_: Exception) {
        }
    }
}
