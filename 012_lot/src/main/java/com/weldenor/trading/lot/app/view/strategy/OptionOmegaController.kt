/*
 * Runs batches of backtests through a browser driver and keeps everything the screen shows in one
 * state flow. Edits to the DSL text pass through a debounced collector into parseDsl, which stores
 * the parsed configs. startBacktest or resumeBacktest then choose row indices and pass the
 * matching configs to runConfigs. runConfigs launches one coroutine that logs in once, runs the
 * configs in order and rewrites each row as it moves through ACTIVE to COMPLETED or ERROR.
 * stopBacktest reaches that coroutine only through the shared activeDriver field, which the
 * finally block clears after marking unfinished rows.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.trading.optionomega.driver.Browser
import com.trading.optionomega.driver.OmegaDriver
import com.trading.optionomega.driver.ScreenshotHandler
import com.trading.optionomega.model.BacktestConfig
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * UI logic for the OptionOmega backtest viewer.
 *
 * Owns all mutable screen state, DSL parsing, and backtest execution.
 */
class OptionOmegaController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging(),
) {

    /**
     * Every change goes through update with copy, so writes from UI setters and from the backtest
     * coroutine each replace whole snapshots atomically instead of overwriting each other's
     * fields.
     */
    val state = MutableStateFlow(OptionOmegaState())

    private var backtestJob: Job? = null
    /**
     * Non-null only while a run's coroutine holds a driver; while it is null, stopBacktest does
     * nothing.
     */
    private var activeDriver: OmegaDriver? = null

    init {
        // distinctUntilChanged stops changes to other fields, such as results during a run, from
        // triggering a reparse, and debounce reparses only after the text has been unchanged for
        // 500 ms.
        launch {
            state
                .map { it.dslText }
                .distinctUntilChanged()
                .debounce(500)
                .collect { parseDsl(it) }
        }
    }

    // ─── setters ─────────────────────────────────────────────────

    fun setUsername(username: String) { state.update { it.copy(username = username) } }
    fun setPassword(password: String) { state.update { it.copy(password = password) } }
    fun setHeadless(headless: Boolean) { state.update { it.copy(headless = headless) } }
    fun setBrowser(browser: Browser) { state.update { it.copy(browser = browser) } }
    fun setDslText(dslText: String) { state.update { it.copy(dslText = dslText) } }

    // ─── DSL parsing ─────────────────────────────────────────────

    private fun parseDsl(text: String) {
        try {
            // An empty list counts as invalid, so startBacktest refuses to run, but dslError stays
            // empty.
            val configs = evaluateDsl(text)
            state.update {
                it.copy(
                    configCount = configs.size,
                    dslValid = configs.isNotEmpty(),
                    dslError = "",
                    parsedConfigs = configs,
                )
            }
        } catch (e: Exception) {
            // A failed parse also drops the previous configs, so an outdated parse can never be
            // started.
            state.update {
                it.copy(
                    configCount = 0,
                    dslValid = false,
                    dslError = e.message ?: "Parse error",
                    parsedConfigs = emptyList(),
                )
            }
        }
    }

    // ─── backtest execution ──────────────────────────────────────

    fun startBacktest() {
        val current = state.value
        // Returns silently here, while the credential check below reports through dslError, the
        // same field that parse errors use.
        if (current.running || !current.dslValid) return

        if (current.username.isBlank() || current.password.isBlank()) {
            state.update { it.copy(dslError = "Username und Password sind erforderlich") }
            return
        }

        val configs = current.parsedConfigs
        // A fresh start replaces all earlier results with one new row per config, so row index i
        // always belongs to configs[i].
        val initialRows = configs.map { BacktestResultRow.fromConfig(it) }

        state.update {
            it.copy(running = true, statusText = "Starte...", results = initialRows)
        }

        // For example, three configs give indices [0, 1, 2].
        val indicesToRun = configs.indices.toList()
        runConfigs(configs, indicesToRun)
    }

    /**
     * Resume from where we left off: skip [BacktestStatus.COMPLETED] rows,
     * re-run [BacktestStatus.PENDING] / [BacktestStatus.ERROR] / [BacktestStatus.CANCELLED] rows.
     * Keeps the existing result row data for completed entries.
     */
    fun resumeBacktest() {
        val s = state.value
        if (s.running) return
        if (s.username.isBlank() || s.password.isBlank()) {
            state.update { it.copy(dslError = "Username und Password sind erforderlich") }
            return
        }

        val rerunStatuses = setOf(BacktestStatus.PENDING, BacktestStatus.ERROR, BacktestStatus.CANCELLED)
        // For example, rows with statuses [COMPLETED, ERROR, PENDING] give [1, 2]. If every row is
        // COMPLETED or ACTIVE, the list is empty and nothing happens.
        val indicesToRun = s.results.indices.filter { s.results[it].status in rerunStatuses }
        if (indicesToRun.isEmpty()) return

        // Rows that will rerun go back to PENDING, and cagr and mar are cleared because after a
        // failure they hold "ERROR" and the exception message.
        state.update {
            it.copy(
                running = true,
                statusText = "Fortsetzen...",
                dslError = "",
                results = it.results.mapIndexed { i, row ->
                    if (i in indicesToRun) row.copy(
                        status = BacktestStatus.PENDING,
                        cagr = "",
                        mar = "",
                    ) else row
                },
            )
        }

        // Match each row to its config by name from the current state
        val configsByName = s.parsedConfigs.associateBy { it.name }
        // Rows are matched to configs by name, so two configs sharing a name resolve to the same
        // config, and a row whose name no longer appears in the current parse undoes the update
        // above and reports the name before any job is launched.
        val rowsToRun = indicesToRun.map { i ->
            val rowName = s.results[i].name
            configsByName[rowName] ?: run {
                state.update { it.copy(running = false, statusText = s.statusText, results = s.results, dslError = "Config '$rowName' not found") }
                return
            }
        }

        // rowsToRun and indicesToRun are parallel lists of equal length, which runConfigs zips
        // together.
        runConfigs(rowsToRun, indicesToRun)
    }

    /** Executes [configs] against [indices] and updates [state] as results arrive. */
    private fun runConfigs(configs: List<BacktestConfig>, indices: List<Int>) {
        // Credentials, the headless flag and the browser are read once here, so changes made
        // during a run only apply to the next run.
        val current = state.value

        backtestJob = launch {
            // Screenshot files reported by the driver, keyed by config name
            val screenshots = mutableMapOf<String, File>()
            // Keyed by name, so configs that share a name overwrite each other's file. Results and
            // trade journal screenshots share this handler, so whichever is reported later for a
            // config wins.
            val screenshotHandler = ScreenshotHandler { config, file, _ ->
                screenshots[config.name] = file
            }
            val driver = OmegaDriver(
                username = current.username,
                password = current.password,
                headless = current.headless,
                onResultsScreenshot = screenshotHandler,
                onTradeJournalScreenshot = screenshotHandler,
                browser = current.browser,
            )
            activeDriver = driver

            try {
                // use closes the driver on every exit path, and login happens once per run, before
                // the first config.
                driver.use {
                    driver.openAndLogin()

                    // zip pairs configs[k] with row indices[k]. stepIndex counts only this run, so
                    // resuming rows 1 and 2 shows "1 / 2" and then "2 / 2".
                    for ((stepIndex, pair) in configs.zip(indices).withIndex()) {
                        val (config, rowIndex) = pair

                        state.update {
                            it.copy(
                                statusText = "${stepIndex + 1} / ${configs.size}: ${config.name}",
                                results = it.results.mapIndexed { i, row ->
                                    if (i == rowIndex) row.copy(status = BacktestStatus.ACTIVE) else row
                                },
                            )
                        }

                        try {
                            val result = driver.executeBacktest(config)
                            // Numbers are formatted for display, for example a cagr of 12.345
                            // becomes "12.35%", and a missing Sharpe or Sortino ratio is shown as
                            // "-".
                            if (result != null) {
                                state.update {
                                    it.copy(
                                        results = it.results.mapIndexed { i, row ->
                                            if (i == rowIndex) {
                                                row.copy(
                                                    status = BacktestStatus.COMPLETED,
                                                    cagr = "%.2f%%".format(result.cagr),
                                                    mar = "%.2f".format(result.mar),
                                                    maxDrawdown = "%.2f%%".format(result.maxDrawdownPercent),
                                                    winRate = "%.1f%%".format(result.winRate),
                                                    trades = "${result.totalTrades}",
                                                    totalPnl = "%.2f".format(result.totalPnl),
                                                    sharpe = result.sharpeRatio?.let { sr -> "%.2f".format(sr) } ?: "-",
                                                    sortino = result.sortinoRatio?.let { sr -> "%.2f".format(sr) } ?: "-",
                                                    screenshot = screenshots[config.name],
                                                )
                                            } else row
                                        },
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            // A failing config marks only its own row and the loop goes on with
                            // the next one. The mar column carries the exception message.
                            state.update {
                                it.copy(
                                    results = it.results.mapIndexed { i, row ->
                                        if (i == rowIndex) {
                                            row.copy(
                                                status = BacktestStatus.ERROR,
                                                cagr = "ERROR",
                                                mar = e.message ?: "Error",
                                                screenshot = screenshots[config.name],
                                            )
                                        } else row
                                    },
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Login failures and failures that escape the loop land here. Once stop() has been
                // called, the exception is taken as the cancellation and is not shown as an error.
                if (!driver.stopped) {
                    state.update { it.copy(dslError = "Backtest-Fehler: ${e.message}") }
                }
            } finally {
                // Runs on every exit path. After a stop, rows that were never finished become
                // CANCELLED, which resumeBacktest picks up again.
                state.update {
                    it.copy(
                        running = false,
                        statusText = if (driver.stopped) "Abgebrochen" else "Fertig",
                        results = it.results.map { row ->
                            when (row.status) {
                                BacktestStatus.PENDING, BacktestStatus.ACTIVE -> {
                                    if (driver.stopped) row.copy(status = BacktestStatus.CANCELLED)
                                    else row
                                }
                                else -> row
                            }
                        },
                    )
                }
                // Clearing both fields together with running = false lets a new run start and
                // makes a later stopBacktest a no-op.
                activeDriver = null
                backtestJob = null
            }
        }
    }

    /** Signals the running backtest to stop. */
    fun stopBacktest() {
        // Does not cancel backtestJob. The outcome is read back from driver.stopped in runConfigs'
        // catch and finally blocks.
        activeDriver?.stop()
    }
}
