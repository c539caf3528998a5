/*
 * Identifies checklist steps; ChecklistStrategyState looks steps up by this key, so updateStep
 * changes every step sharing it.
 */
package com.weldenor.trading.lot.business.strategy.state

enum class ChecklistStepKey {
    WEEKDAY_TIME_WINDOW,
    MARKET_CONDITION,
    ROC10_FILTER,
    GAP_FILTER,
    ROC3_FILTER,
    OPTION_CONTRACT,
    OPTION_CONTRACTS,
    TRADING_DAY_TIME_WINDOW,
    DEALER_GAMMA_NET_RANK,
    DEALER_GAMMA_HHI_RANK,
    VOLUME_Z_FILTER
}
