/*
 * Immutable snapshot of a backtest screen: login and browser settings, DSL text with its parsed
 * configurations and validity, and run progress and results.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.trading.optionomega.driver.Browser
import com.trading.optionomega.model.BacktestConfig

/**
 * Defaults pair the template DSL text with dslValid false, zero combinations and no parsed
 * configs.
 */
data class OptionOmegaState(
    val username: String = "",
    val password: String = "",
    val headless: Boolean = false,
    val browser: Browser = Browser.CHROME,
    val dslText: String = DEFAULT_DSL_TEMPLATE,
    val parsedConfigs: List<BacktestConfig> = emptyList(),
    val combinationCount: Int = 0,
    val dslValid: Boolean = false,
    val error: String = "",
    val running: Boolean = false,
    val progressText: String = "",
    val results: List<BacktestResultRow> = emptyList()
)
