package com.weldenor.trading.lot.business.update

import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.config.PreConfiguration.ConfigState
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.update4j.Configuration
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.bufferedReader
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Hält die laufende App aktuell.
 *
 * Nur aktiv, wenn die App per Preloader gestartet wurde ([PreConfiguration] kennt dann die
 * Launch-Config-Datei). Ohne Launch-Config wird kein Update-Check geplant.
 *
 * Alle [CHECK_INTERVAL] prüft [checkOnce], ob der Server für diese Plattform einen anderen
 * Stand ausliefert als die laufende App. Ist das der Fall, wird [requireUpdate] wahr und
 * der Check endet.
 */
object UpdateManager : CoroutineScope by CoroutineScope(Dispatchers.IO + catchWithLogging()), AppCloseable {

    private val logger = KotlinLogging.logger {}

    private val mutableRequireUpdate = MutableStateFlow(false)

    /** Wird `true`, sobald die laufende App nicht mehr zum Server-Stand passt. */
    val requireUpdate: StateFlow<Boolean> = mutableRequireUpdate

    private var started = false

    /**
     * Startet den periodischen Update-Check (idempotent).
     */
    @Synchronized
    fun start() {
        if (started) {
            return
        }
        // Set before the launch-config check. A start without a launch config is not repeated on
        // later calls, and neither is one after close.
        started = true

        val config = PreConfiguration.state.value as ConfigState
        val configFile = config.configFile ?: run {
            logger.info { "Kein Update-Check: nicht per Preloader gestartet (keine Launch-Config übergeben)" }
            return
        }
        // close() beim App-Ende stoppt den Check-Job
        AppLifecycle.register(this)

        launch {
            // The loop checks isActive, and each delay is a cancellation point, so close() ends it
            // promptly.
            delay(INITIAL_DELAY)
            while (isActive) {
                // Once the flag is set, the job returns and no further checks run. The flag is
                // never reset to false.
                if (checkOnce(configFile, config.platform)) {
                    logger.info { "Update verfügbar: der Server liefert für diese Plattform einen anderen Stand als den laufenden" }
                    mutableRequireUpdate.value = true
                    return@launch
                }
                delay(CHECK_INTERVAL)
            }
        }
    }

    /**
     * Liefert `true`, wenn die [platform]-spezifische Remote-Konfiguration ein Update gegenüber
     * der lokalen Launch-Config verlangt.
     * Fehler werden geloggt und als „kein Update“ gewertet.
     */
    private fun checkOnce(configFile: Path, platform: String): Boolean {
        // Both configurations are read again on every check, so changes to the local launch config
        // are picked up.
        return try {
            val launchConfig = configFile.bufferedReader(Charsets.UTF_8).use { Configuration.read(it) }
            val remoteUri = remoteConfigUri(launchConfig.baseUri, platform)
            // Without these timeouts a stalled server could block this IO thread indefinitely.
            // Example: 15 seconds gives 15000 ms each for connect and read.
            val remoteConfig = remoteUri.toURL().openConnection().apply {
                connectTimeout = HTTP_TIMEOUT.inWholeMilliseconds.toInt()
                readTimeout = HTTP_TIMEOUT.inWholeMilliseconds.toInt()
            }
            .getInputStream()
            .bufferedReader(Charsets.UTF_8)
            .use { Configuration.read(it) }
            remoteConfig.requiresUpdate()
        } catch (e: Exception) {
            logger.warn(e) { "Update-Check fehlgeschlagen, nächster Versuch in $CHECK_INTERVAL" }
            false
        }
    }

    /**
     * Liefert die URI der plattformspezifischen Remote-Konfiguration
     *
     * "https://updates.example/app/config-win.xml"
     */
    internal fun remoteConfigUri(baseUri: URI, platform: String): URI {
        // The trailing slashes are reduced to one, so the file name resolves inside the base folder.
        val base = baseUri.toString().trimEnd('/')
        return URI.create("$base/").resolve("config-$platform.xml")
    }

    override fun close() {
        // Cancels the whole scope. start() cannot relaunch afterwards, because started stays true.
        cancel() // stoppt Check-Job
    }

    /** Schonfrist nach dem Start, bevor der erste Update-Check läuft.*/
    private val INITIAL_DELAY = 30.seconds

    /** Wiederholt sich in diesem Intervall. */
    private val CHECK_INTERVAL = 5.minutes

    /** Connect- und Read-Timeout für den Abruf der Remote-Konfiguration. */
    private val HTTP_TIMEOUT = 15.seconds
}
