package com.weldenor.trading.lot.app.view.helper

/**
 * Interface to cleanup a view on [dispose].
 */
interface CloseableView {
    /**
     * Cleanup this view.
     */
    fun dispose()
}
