package com.weldenor.trading.lot.app

import com.weldenor.trading.lot.app.lifecycle.AppInitializer
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.app.lifecycle.render
import com.weldenor.trading.lot.app.lifecycle.showInitErrorDialog
import com.weldenor.trading.lot.app.utils.runAtLeast
import com.weldenor.trading.lot.splashscreen.SplashScreen
import javafx.application.Application
import javafx.application.Platform
import javafx.stage.Stage
import mu.KotlinLogging
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds

/**
 * JavaFX-Application.
 *
 *
 * Nutzung eines Preloaders ([SplashScreen]), der den Fortschritt der Initialisierung anzeigt.
 */
class App : Application() {
    // Init
    private val initializer = AppInitializer { progress, status ->
        notifyPreloader(SplashScreen.ProgressWithTextNotification(progress, status.render()))
    }
    /**
     * Set on the launcher thread in init or on the FX thread in start; start and stop read it later
     * to skip the UI and to choose the exit code.
     */
    private var initError: Throwable? = null

    /** UIless Part */
    override fun init() {
        super.init()
        try {
            // Holds the splash screen for at least one second even when the step finishes sooner.
            // A failure is recorded rather than rethrown, so start can show a dialog instead.
            runAtLeast(1.seconds) { initializer.runStep1UIless() }
        } catch (e: Exception) {
            logger.error(e) { "Fehler beim Initialisieren der Anwendung." }
            initError = e
        }
    }

    /** JavaFX Part */
    override fun start(primaryStage: Stage) {
        // After a failed init, step 2 never runs. Platform.exit still leads to stop, which exits
        // with code 1.
        initError?.let {
            it.showInitErrorDialog()
            Platform.exit()
            return
        }

        try {
            // A failure is recorded and shown; Platform.exit then leads to stop, which exits with code 1.
            initializer.runStep2WithUI(primaryStage)
        } catch (e: Exception) {
            logger.error(e) { "Fehler beim Starten der Anwendung." }
            initError = e
            e.showInitErrorDialog()
            Platform.exit()
        }
    }

    /**
     * Should be invoked as late as possible. Run after [Platform.exit] or when a final event indicates that no stages
     * will be shown to the user.
     */
    override fun stop() {
        // Runs on every exit path, including after a failed init, before the process may be ended.
        AppLifecycle.shutdown()

        // Init ist fehlgeschlagen → Prozess mit Fehlercode beenden
        if (initError != null) {
            exitProcess(1)
        }
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
