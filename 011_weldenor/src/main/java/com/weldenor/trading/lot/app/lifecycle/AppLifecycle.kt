/*
 * Process-wide registry that closes its registered AppCloseable instances in reverse registration
 * order on the first shutdown call; later calls return at once.
 */
package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.trading.lot.common.lifecycle.AppCloseable

object AppLifecycle {

    private val closeables = mutableListOf<AppCloseable>()

    private var isShutdown = false

    fun register(closeable: AppCloseable) {
        closeables += closeable
    }

    fun unregister(closeable: AppCloseable) {
        closeables -= closeable
    }

    @Synchronized
    fun shutdown() {
        if (isShutdown) {
            return
        }

        isShutdown = true

        // Close in reverse registration order; failures of single closeables are ignored.
        closeables.asReversed().forEach { closeable ->
            runCatching { closeable.close() }
        }
        // Clearing releases the closed instances, and the flag keeps a later shutdown from closing
        // anything again.
        closeables.clear()
    }
}
