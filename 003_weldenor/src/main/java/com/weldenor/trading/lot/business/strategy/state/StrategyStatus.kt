/*
 * Defines a closed set of four singleton status values, each of which prints as its bare name.
 */
package com.weldenor.trading.lot.business.strategy.state

/**
 * Because the interface is sealed, a when over these statuses can be exhaustive without an else
 * branch.
 */
sealed interface StrategyStatus {
    data object Idle : StrategyStatus {
        override fun toString() = "Idle"
    }

    data object Running : StrategyStatus {
        override fun toString() = "Running"
    }

    data object Success : StrategyStatus {
        override fun toString() = "Success"
    }

    data object Error : StrategyStatus {
        override fun toString() = "Error"
    }
}
