package com.weldenor.trading.lot.common.scheduler.executor

import com.weldenor.trading.lot.common.scheduler.job.Job

interface Executor {
    /**
     * Implementations may skip a run rather than queue it.
     */
    suspend fun execute(job: Job, onSuccess: () -> Unit, onError: (Exception) -> Unit)
}
