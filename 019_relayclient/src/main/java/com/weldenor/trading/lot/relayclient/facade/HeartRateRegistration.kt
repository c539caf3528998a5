package com.weldenor.trading.lot.relayclient.facade

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

// Teardown after an attempt: resets the buffer, reports no demand and unregisters the source if it was registered.
internal class HeartRateRegistration(
    private val source: HeartRateSource,
    private val registered: Ref.BooleanRef,
    private val client: RelayRequester,
    private val id: String,
) {
    suspend operator fun invoke() {
        // The buffer is reset before no demand is reported.
        source.buffer.value = HeartRateSource.Buffer()
        source.onDemand(false)
        // Only a source that was registered is removed.
        if (registered.element) {
            // Best-effort unregister, bounded to 2 s.
            withTimeoutOrNull(2000L) {
                // A timeout yields null, and the result is discarded.
                HeartRateRemoveRequest(source, client, id)()
            }
        }
    }
}
