package com.weldenor.trading.lot.relay.ports

/** Audit-Sink: nimmt Audit-Zeilen entgegen. */
interface AuditSink { suspend fun append(entry: AuditEntry) }
