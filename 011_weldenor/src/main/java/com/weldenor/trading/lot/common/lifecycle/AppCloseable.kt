/*
 * Declares one close method, with no arguments or result, for implementing types.
 */
package com.weldenor.trading.lot.common.lifecycle

interface AppCloseable {
    fun close()
}
