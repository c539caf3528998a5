package com.weldenor.trading.lot.business.strategy.state

/**
 * Usable wherever a StrategyMessage is expected, such as a state's message field.
 */
sealed interface FibonacciMessage : StrategyMessage {
    /** The contract type is not supported */
    data object UnsupportedContractType : FibonacciMessage

    /** No trade was computed */
    data object NoTradeComputed : FibonacciMessage
}
