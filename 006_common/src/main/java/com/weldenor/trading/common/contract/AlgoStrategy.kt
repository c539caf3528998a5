/*
 * Sealed strategy hierarchy: Custom stays open for subclassing, while Adaptive carries a
 * three-level priority.
 */
package com.weldenor.trading.common.contract

sealed class AlgoStrategy {
    abstract class Custom : AlgoStrategy()

    data class Adaptive(val priority: Priority) : AlgoStrategy() {
        enum class Priority { PATIENT, NORMAL, URGENT }
    }

    companion object
}
