package com.weldenor.trading.lot.business.strategy.state

/**
 * A chain starts LOADING and ends either LOADED or UNAVAILABLE.
 */
enum class OptionChainStatus {
    LOADING,   // 加载中
    LOADED,    // 加载成功
    UNAVAILABLE // 不可用
}
