/*
 * Runs application startup in two phases and reports progress through the notification callback.
 * runStep1UIless reads PreConfiguration.state.value throughout, backs up and opens the database,
 * rebuilds and audits the lot table, then starts services and wires the PnL price feed and MCP
 * data source. runStep2WithUI configures the stage and, on the JavaFX thread, shows the main pane
 * once the current license agreement is accepted.
 */
package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.mcp.AppMcpDataSource
import com.weldenor.trading.lot.app.mcp.autoStart
import com.weldenor.trading.lot.app.power.PowerManager
import com.weldenor.trading.lot.app.price.MarketPriceFeedProvider
import com.weldenor.trading.lot.app.price.startDailyPriceSync
import com.weldenor.trading.lot.app.relay.RelayManager
import com.weldenor.trading.lot.app.utils.Sentry
import com.weldenor.trading.lot.app.utils.configureSystemSpecific
import com.weldenor.trading.lot.app.view.showMainPane
import com.weldenor.trading.lot.app.view.common.showAndWaitLicenseDialog
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.backup.BackupManager
import com.weldenor.trading.lot.business.backup.BackupResult
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.db.LotDatabaseManager
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.business.pnl.lots.PnlLotsAudit
import com.weldenor.trading.lot.business.pnl.lots.logSummary
import com.weldenor.trading.lot.business.pnl.service.PnlPriceFeeds
import com.weldenor.trading.lot.business.task.GlobalTasks
import com.weldenor.trading.lot.business.update.UpdateManager
import com.weldenor.trading.lot.mcp.McpService
import com.weldenor.trading.lot.mcp.data.McpDataSource
import java.nio.file.Files
import javafx.application.Platform
import javafx.stage.Stage
import mu.KLogger
import mu.KotlinLogging

/**
 * Receives a progress fraction with a status; step 1 reports values rising from 0.0 to 0.7.
 */
class AppInitializer(val notification: (progress: Double, AppInitStatus) -> Unit) {
    companion object {
        val logger: KLogger = KotlinLogging.logger {}
    }

    fun runStep1UIless() {
        //Basics
        logger.info("Lab of Trades ${PreConfiguration.state.value.version} wird gestartet.")
        // The locale is set before any notification is sent.
        I18n.locale = PreConfiguration.state.value.effectiveLanguage.locale

        // InitDiagnostics at 0.0 is reported only when Sentry is enabled; otherwise the first
        // report is 0.1.
        if (PreConfiguration.state.value.sentryEnabled) {
            notification(0.0, AppInitStatus.InitDiagnostics)
            Sentry.sentryInit()
            logger.info("Sentry initialisiert.")
        }

        notification(0.1, AppInitStatus.InitOsConfig)
        logger.info("System spezifische Konfiguration initialisiert.")

        notification(0.2, AppInitStatus.InitLicenseManager)
        LicenseManager.licenseKeyPropertyState.value = PreConfiguration.state.value.licenseKey
        logger.info("Lizenzmanager initialisiert.")

        // The backup runs before the database server is started below.
        notification(0.3, AppInitStatus.CreatingDatabaseBackup)
        val result = BackupManager.createBackup(
            PreConfiguration.state.value.databaseDir,
            PreConfiguration.state.value.backupDir,
            PreConfiguration.state.value.backupMaxBackups
        )
        // Any non-Success result is only logged as a warning, and startup continues.
        if (result !is BackupResult.Success) {
            logger.warn("Fehler beim Erstellen eines Datenbankbackups {}", result)
        } else {
            logger.info("Backup erfolgreich durchgeführt.")
        }

        notification(0.4, AppInitStatus.InitDatabase)
        val dbDir = PreConfiguration.state.value.databaseDir
        // Creates the database directory, including missing parents, if it does not exist yet.
        if (!Files.exists(dbDir)) {
            Files.createDirectories(PreConfiguration.state.value.databaseDir)
        }
        LotDatabaseManager.startServer()
        // The lambda reads isServerMode each time it is invoked, so the URL follows the mode at
        // connection time.
        LotDatabaseManager.dataSourceFactory = {
            LotDatabaseManager.createDataSource(PreConfiguration.createDatabaseUrl(LotDatabaseManager.isServerMode), "lot", "lot")
        }
        // Maps the connect progress onto the 0.4–0.6 band: for example, 0.5 reports 0.5 and 1.0
        // reports 0.6.
        LotDatabaseManager.connect (true) {
                progress, status ->
            notification(0.4 + progress * 0.2, AppInitStatus.Database(status))
        }
        logger.info("Datenbankverbindung erfolgreich.")

        // Build the lot table; a failure is logged, not fatal.
        val lotTableBuilt = try {
            // Progress is 0.6 plus 0.1 times done/total; for example, done 5 of 10 gives 0.65. The
            // coerceAtLeast(1) keeps a total of 0 from dividing by zero.
            val built = PnlLots.ensureBuilt { done, total ->
                // Stay below the next step (0.7).
                notification(0.6 + 0.1 * done / total.coerceAtLeast(1), AppInitStatus.PnlLots(done, total))
            }
            if (built) logger.info("Lot-Tabelle neu aufgebaut.")
            // Yields true even when ensureBuilt reported nothing rebuilt, so the audit runs
            // whenever no exception occurred.
            true
        } catch (e: Exception) {
            logger.error(e) { "Neuaufbau der Lot-Tabelle fehlgeschlagen – Lot-Audit entfällt" }
            false
        }
        // Audit the active trades against the lot table, only if the rebuild succeeded.
        if (lotTableBuilt) {
            try {
                // Only trades in state ACTIVE are passed to the audit.
                val summary = PnlLotsAudit.verify(QTradeDB()
                    .state.eq(TradeState.ACTIVE)
                    .findList()
                )
                summary.logSummary(logger)
                // An empty summary gets an explicit no-deviation log line, in addition to
                // logSummary.
                if (summary.isEmpty()) logger.info("Lot-Audit der aktiven Trades: keine Abweichungen.")
            } catch (e: Exception) {
                logger.error(e) { "Lot-Audit fehlgeschlagen" }
            }
        }

        if (PreConfiguration.state.value.twsAutoConnect) {
            notification(0.7, AppInitStatus.InitTwsConnection)
            // Referencing the object forces its initialization; this happens only when
            // twsAutoConnect is set.
            ConnectionManager
            logger.info("TWS Verbindung initialisiert.")
        }
        PowerManager.start()

        UpdateManager.start()
        // A bare reference, like ConnectionManager above, that triggers the object's
        // initialization.
        AccountManager
        GlobalTasks.startAutomatcher()
        GlobalTasks.startAutoCleanup()
        GlobalTasks.startUpdateConversionRates()
        GlobalTasks.startPnlLotsFxRefresh()
        GlobalTasks.startDailyPriceSync()

        RelayManager.autoStart()
        logger.info("Relay-Autostart registriert.")

        // Verbindet den PnL-Preis-Vertrag mit dem Terminal-Preisfeed.
        PnlPriceFeeds.provider = MarketPriceFeedProvider

        // MCP-Server: Datenquelle verdrahten und serverInfo-Version setzen.
        McpDataSource.impl = AppMcpDataSource
        McpService.serverVersion = PreConfiguration.state.value.version
        // autoStart launches a coroutine that starts or stops the server whenever the licensed MCP
        // feature state changes.
        if (PreConfiguration.state.value.mcpAutostart) {
            McpService.autoStart()
            logger.info("MCP-Autostart registriert.")
        }
    }

    fun runStep2WithUI(primaryStage: Stage) {
        // Runs on the calling thread; everything after it is deferred to the JavaFX application
        // thread.
        primaryStage.configureSystemSpecific()

        Platform.runLater {
            val config = PreConfiguration.state.value
            // The dialog is shown only when the accepted license version is lower than the current
            // agreement version.
            if (config.licenseAcceptedVersion < config.licenseAgreementVersion) {
                Stage().showAndWaitLicenseDialog()
                // The state is read again after the dialog so that an acceptance made in it is
                // seen.
                val currentConfig = PreConfiguration.state.value
                if (currentConfig.licenseAcceptedVersion < currentConfig.licenseAgreementVersion)
                    // Leaves only the runLater block, so the main pane is never shown while the
                    // license remains unaccepted.
                    return@runLater
            }
            primaryStage.showMainPane()
        }
    }
}
