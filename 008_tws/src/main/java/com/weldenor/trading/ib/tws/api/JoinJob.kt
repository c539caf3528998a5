package com.weldenor.trading.ib.tws.api

import kotlinx.coroutines.Job

/**
 * Wartet, bis der übergebene Auftrag beendet ist.
 */
internal suspend fun joinJob(jobToJoin: Job) {
    // Suspends until the job completes, whether it succeeded, failed or was cancelled.
    jobToJoin.join()
}
