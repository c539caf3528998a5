/*
 * Wraps another handler so that any exception from reading its value becomes null.
 */
package com.weldenor.trading.lot.common.stax

class OptionalHandler<Z>(override val child: Handler<Z>) : DecoratingHandler<Z?, Z> {
    override val value: () -> Z? = {
        try {
            child.value()
        } catch (e: Exception) {
            null
        }
    }
}
