package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.pairing.QrPayload
import kotlinx.coroutines.Deferred

/** Ein laufendes Pairing: der anzuzeigende QR-Code und das spätere Ergebnis. */
class PairingFlow(
    val qr: QrPayload,
    val result: Deferred<PairingOutcome>,
)

/** Ausgang eines Pairings. */
enum class PairingOutcome {
    /** msg3 bestätigt: Controller ist aktiv. */
    ACTIVE,
    /** msg2 gesendet, aber keine Bestätigung (msg3) erhalten. */
    PENDING_ACK,
    /** Vom Bediener abgelehnt. */
    REJECTED,
    /** Zeitüberschreitung oder ungültige Nachricht. */
    FAILED,
}

/** Was der Bediener zur Freigabe sieht: Identität, Label, User-Agent und den SAS-Code. */
class PairingApprovalRequest(
    val cIdPub: ByteArray,
    val label: String,
    val ua: String,
    val sas: String,
)

/** Freigabe mit den gewährten [scopes]. */
data class PairingDecision(val scopes: Set<String>)

/** Fragt den Bediener; null bedeutet Ablehnung. */
interface PairingApprovalGate {
    /**
     * Suspends while the operator decides. Null rejects the controller; otherwise the returned
     * scopes are what the controller is granted.
     */
    suspend fun approve(request: PairingApprovalRequest): PairingDecision?
}
