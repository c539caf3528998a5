/*
 * Holds one snapshot of the trades-screen filters. For each of account, strategy and state it
 * keeps a filter string, the full list of options and the current selection. It also keeps a
 * period with optional custom bounds, which periodRange turns into dates.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeState
import kotlinx.datetime.LocalDate

/**
 * Снимок значений фильтров экрана сделок: account, strategy, period
 * (+ произвольный from/to), state.
 */
data class FilterState(
    val accountFilter: String?,
    val allAccounts: List<AccountDB>,
    val selectedAccount: List<AccountDB>,
    val strategyFilter: String?,
    val allStrategies: List<StrategyDB>,
    val selectedStrategies: List<StrategyDB>,
    val period: TradesPeriod,
    val customFrom: LocalDate?,
    val customTo: LocalDate?,
    val stateFilter: String?,
    val allStates: List<TradeState>,
    val selectedStates: List<TradeState>,
    val initialized: Boolean = false,
) {
    companion object {
        /**
         * Starting value: every list is empty, every string and bound is null, the period is ALL
         * and initialized keeps its default of false.
         */
        val EMPTY = FilterState(
            accountFilter = null,
            allAccounts = emptyList(),
            selectedAccount = emptyList(),
            strategyFilter = null,
            allStrategies = emptyList(),
            selectedStrategies = emptyList(),
            period = TradesPeriod.ALL,
            customFrom = null,
            customTo = null,
            stateFilter = null,
            allStates = emptyList(),
            selectedStates = emptyList(),
        )
    }

    /**
     * Диапазон дат на основе текущего [period]. Для CUSTOM возвращает ([customFrom], [customTo]),
     * если пользователь ввёл хотя бы один край.
     */
    fun periodRange(today: LocalDate): Pair<LocalDate?, LocalDate?>? =
        if (period == TradesPeriod.CUSTOM)
            /**
             * For CUSTOM with no bounds entered, the result is null. With only customFrom entered,
             * the result is (customFrom, null), which leaves the end of the range open.
             */
            if (customFrom == null && customTo == null) null else customFrom to customTo
        else period.range(today)
}
