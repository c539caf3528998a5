/*
 * Receives JobEvent notifications, split into completion and error callbacks.
 */
package com.weldenor.trading.lot.common.scheduler.event

interface JobEventListener {
    fun onJobComplete(event: JobEvent)

    fun onJobError(event: JobEvent)
}
