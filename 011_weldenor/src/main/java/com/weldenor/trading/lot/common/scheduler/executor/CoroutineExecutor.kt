/*
 * Launches each accepted job in its own coroutine on the job's dispatcher and returns without
 * waiting for it to finish. Active job ids live in a concurrent map that is changed under a lock.
 * The id is claimed before launch and released in finally, whether the job succeeds or fails.
 * Success and error callbacks run on Dispatchers.Default.
 */
package com.weldenor.trading.lot.common.scheduler.executor

import com.weldenor.trading.lot.common.scheduler.job.Job
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CoroutineExecutor : Executor {
    private val runningJobs = ConcurrentHashMap<String, Job>()
    private val lock = Any()

    override suspend fun execute(job: Job, onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        // A job that may not run concurrently is skipped while another run with the same id is active
        synchronized(lock) {
            if (job.runConcurrently || !runningJobs.containsKey(job.jobId)) {
                runningJobs[job.jobId] = job
            } else {
                return
            }
        }

        // A fresh scope, detached from the caller, so cancelling the caller leaves the job
        // running.
        CoroutineScope(job.dispatcher).launch {
            try {
                job.callback()
                withContext(Dispatchers.Default) {
                    onSuccess()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Default) {
                    onError(e)
                }
            } finally {
                synchronized(lock) {
                    runningJobs.remove(job.jobId)
                }
            }
        }
    }
}
