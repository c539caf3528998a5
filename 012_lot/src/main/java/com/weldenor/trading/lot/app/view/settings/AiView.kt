/*
 * Builds a settings panel that shows a service's running state, lets the user start and stop it,
 * edit and save an autostart preset, and install a `.mcpb` bundle embedded in the build. Widgets
 * bind to the controller's `state` and `dirty` flows, and user actions call back into the
 * controller. Installing copies the bundle from the classpath into the cache directory on the
 * view's IO scope, then tries a per-OS list of open commands in order, ending in an error or hint
 * dialog where needed. `dispose` releases the controller and cancels the view's coroutines.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addAndReturn
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.bindFlow
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit

import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.paint.Color
import javafx.scene.shape.Circle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import mu.KotlinLogging

import org.tbee.javafx.scene.layout.MigPane

/**
 * The view is its own coroutine scope on the IO dispatcher. The SupervisorJob keeps one failed
 * `launch` from cancelling the others, and the `catchWithLogging()` element is part of every
 * coroutine's context.
 */
class AiView
    : MigPane("fillx, ins 12, wrap 1", "[grow, fill]", ""),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()),
    CloseableView {

    // The controller receives this scope's Job, so its work shares the view's lifetime. The `!!`
    // holds because the scope is always built with a SupervisorJob.
    private val ctrl = AiController(coroutineContext[Job]!!)
    // The status light, status text and both buttons read this same flow, so they change together
    // on each emission.
    private val state: MutableStateFlow<AiState> = ctrl.state
    // Assigned while the init block builds the extension section. The availability check at the
    // end of init and `installClaudeExtension` both require it to be set by then.
    private lateinit var installButton: Button

    init {

        stylesheets.add("/com/weldenor/trading/lot/app/style/form.css")

        // ── KI-Service ────────────────────────────────────────────────────────
        addLabel(null, "growx") {
            styleClass.add("section-header")
            // The mapped binding follows the localized text, so the upper-cased header changes
            // whenever that text changes.
            textProperty().bind(settingsText("ai.section.service").map { it.uppercase() })
        }
        addSeparator("growx, gapbottom 8")

        addMigPane("ins 0", "[]6[]8[]", "[]", "growx") {
            addLabel { i18nText("ai.status.label") }
            addAndReturn(Circle(5.0), "aligny center") {
                // The fill switches between the two companion colors on each change of `running`.
                fillProperty().bindFlow(state) { if (it.running) RUNNING_COLOR else STOPPED_COLOR }
            }
            addLabel("") {
                textProperty().bindFlow(state) {
                    // The error branch comes first, so a state with both an error and `running`
                    // set shows the error text.
                    when {
                        it.error != null -> settingsFormat("ai.status.error", it.error)
                        it.running -> settingsString("ai.status.running")
                        else -> settingsString("ai.status.stopped")
                    }
                }
            }
        }

        addMigPane("ins 0", "[]8[]push", "[]", "growx, gaptop 8") {
            addButton {
                i18nText("ai.start.button")
                styleClass.add("btn-primary")
                // Start is disabled while running and Stop while stopped, so exactly one of the
                // two is enabled for any state.
                disableProperty().bindFlow(state) { it.running }
                setOnAction { ctrl.start() }
            }
            addButton {
                i18nText("ai.stop.button")
                styleClass.add("btn-ghost")
                disableProperty().bindFlow(state) { !it.running }
                setOnAction { ctrl.stop() }
            }
        }

        // ── Presets ───────────────────────────────────────────────────────────
        addLabel(null, "growx, gaptop 16") {
            styleClass.add("section-header")
            textProperty().bind(settingsText("ai.section.presets").map { it.uppercase() })
        }
        addSeparator("growx, gapbottom 8")

        addMigPane("ins 0", "[]8[]push", "[]", "growx") {
            addCheckBox {
                i18nText("ai.autostart.check")
                // `distinctUntilChanged` stops equal autostart values from being pushed into the
                // checkbox again. The lambda passed to `toProperty` assigns `ctrl.autostart`.
                selectedProperty().bindBidirectional(
                    state.map { it.autostart }.distinctUntilChanged().toProperty { ctrl.autostart = it }
                )
            }
            addButton {
                i18nText("ai.save.button")
                styleClass.add("btn-primary")
                // Save is enabled only while `ctrl.dirty` last emitted true.
                disableProperty().bindFlow(ctrl.dirty) { !it }
                setOnAction { ctrl.save() }
            }
        }

        // ── Claude Desktop Extension ─────────────────────────────────────────
        addLabel(null, "growx, gaptop 16") {
            styleClass.add("section-header")
            textProperty().bind(settingsText("ai.section.claudeDesktop").map { it.uppercase() })
        }
        addSeparator("growx, gapbottom 8")
        addLabel(null, "growx, wmin 0") {
            isWrapText = true
            i18nText("ai.claudeDesktop.description")
        }
        addMigPane("ins 0", "[]push", "[]", "growx, gaptop 8") {
            // Kept in a field so that the availability check and the install flow can disable and
            // re-enable it.
            installButton = addButton {
                i18nText("ai.installExtension.button")
                styleClass.add("btn-primary")
                setOnAction { installClaudeExtension() }
            }
        }
        // Checked once, at construction. A build without the embedded resource gets a permanently
        // disabled button plus an explanatory label.
        if (!hasBundledMcpb()) {
            installButton.isDisable = true
            addLabel(null, "growx, wmin 0, gaptop 4") {
                isWrapText = true
                i18nText("ai.noBundledExtension.label")
            }
        }
    }

    /** Packt die eingebettete `.mcpb` aus und stößt ihre Installation in Claude Desktop an. */
    private fun installClaudeExtension() {
        // Disabled until the attempt finishes, so repeated clicks cannot start a second
        // extraction.
        installButton.isDisable = true
        launch {
            // Extraction runs on the IO dispatcher. Any failure is logged and turned into null,
            // which selects the "unavailable" dialog below.
            val mcpb = runCatching { extractBundledMcpb() }
                .onFailure { logger.warn(it) { "Auspacken der Claude-Extension fehlgeschlagen" } }
                .getOrNull()
            fx {
                // Re-enabled whatever the outcome, before the dialogs, which block until they are
                // closed.
                installButton.isDisable = false
                if (mcpb == null) showExtensionUnavailable() else openWithClaude(mcpb)
            }
        }
    }

    /** Prüft ohne Exception, ob der Build die `.mcpb` überhaupt eingebettet hat. */
    private fun hasBundledMcpb(): Boolean =
        javaClass.getResource(MCPB_RESOURCE) != null

    /**
     * Kopiert die in das Modul eingebettete `.mcpb` in den Cache-Ordner und gibt den Zielpfad zurück.
     */
    private fun extractBundledMcpb(): Path {
        // The cast assumes the pre-configuration is a `ConfigState` at this point. If it is not,
        // the ClassCastException is caught in `installClaudeExtension` and the user sees the
        // unavailable dialog.
        val cacheDir = (PreConfiguration.state.value as PreConfiguration.ConfigState).cacheDir
        Files.createDirectories(cacheDir)
        val target = cacheDir.resolve(MCPB_NAME)
        // The temp file lives in the same directory as the target, so the existing bundle is
        // replaced only after the copy has fully finished.
        val temp = Files.createTempFile(cacheDir, "$MCPB_NAME.", ".part")
        try {
            val resource = javaClass.getResourceAsStream(MCPB_RESOURCE)
                ?: error("Ressource $MCPB_RESOURCE fehlt — Build ohne eingebettete Claude-Extension.")
            // `use` closes the resource stream even if the copy throws.
            resource.use { Files.copy(it, temp, StandardCopyOption.REPLACE_EXISTING) }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            logger.info { "Claude-Extension ausgepackt: $target" }
            return target
        } catch (e: Throwable) {
            // Bei einem Fehler die halbfertige Temp-Datei aufräumen.
            Files.deleteIfExists(temp)
            // Rethrown after cleanup, so the caller logs the failure and shows the unavailable
            // dialog.
            throw e
        }
    }

    /**
     * Versucht die Bundle-Datei mit dem ersten Befehl aus [openCommands] zu öffnen, der sich starten lässt.
     *
     * Lässt sich kein Befehl starten, erscheint ein ERROR-Dialog mit dem bereits ausgepackten Bundle-Pfad,
     * sodass die Nutzer:innen wissen, wo die Datei liegt.
     */
    private fun openWithClaude(mcpb: Path) {
        // Commands are tried in order, and the first one whose process starts wins. Success means
        // only that the process was launched; its exit code is not checked.
        for (command in openCommands(mcpb)) {
            val started = runCatching { ProcessBuilder(command).start() }
                .onFailure { logger.debug { "Öffnen mit ${command.first()} fehlgeschlagen: ${it.message}" } }
                .isSuccess
            if (started) {
                logger.info { "Claude-Extension-Installation angestoßen via ${command.first()}: $mcpb" }
                // Über `cmd start` ist unklar, welches Programm die Datei öffnet;
                // daher zusätzlich den manuellen Weg anbieten.
                if (command.first() == "cmd") showManualInstallHint(mcpb)
                // Returning here skips the error dialog below.
                return
            }
        }
        logger.warn { "Keiner der Öffnen-Befehle funktionierte für $mcpb" }
        // Reached only if no command could be started. The dialog names the already extracted path
        // so the user can open the file by hand.
        Alert(Alert.AlertType.ERROR).apply {
            // If the view is not in a scene, the owner is null and the alert is shown without an
            // owner window.
            initOwner(this@AiView.scene?.window)
            title = settingsString("ai.extension.dialogTitle")
            headerText = settingsString("ai.openFailed.header")
            contentText = settingsFormat("ai.openFailed.content", mcpb)
        }.applyLotStyle().showAndWait()
    }

    /**
     * Zeigt eine Fehlermeldung, wenn die eingebettete `.mcpb` nicht ausgepackt werden konnte.
     */
    private fun showExtensionUnavailable() {
        // Shown when extraction failed for any reason, such as a missing resource, a bad cache
        // state or an I/O error.
        Alert(Alert.AlertType.ERROR).apply {
            initOwner(this@AiView.scene?.window)
            title = settingsString("ai.extension.dialogTitle")
            headerText = settingsString("ai.unavailable.header")
            contentText = settingsString("ai.unavailable.content")
        }.applyLotStyle().showAndWait()
    }

    /**
     * Weist auf die manuelle Installation hin und bietet an, die Bundle-Datei im Ordner anzuzeigen.
     */
    private fun showManualInstallHint(mcpb: Path) {
        // The custom button is matched against the dialog's answer below; OK or closing the dialog
        // does nothing further.
        val openFolder = ButtonType(settingsString("ai.showFolder.button"))
        Alert(Alert.AlertType.INFORMATION).apply {
            initOwner(this@AiView.scene?.window)
            title = settingsString("ai.extension.dialogTitle")
            headerText = settingsString("ai.manualHint.header")
            contentText = settingsFormat("ai.manualHint.content", mcpb)
            buttonTypes.setAll(openFolder, ButtonType.OK)
        }.applyLotStyle().showAndWait().ifPresent { answer ->
            if (answer == openFolder) {
                // On Windows, Explorer selects the file. Every other system gets the `open -R`
                // command.
                val locator = if (isWindows()) {
                    // `/select,` and the path form a single argument.
                    listOf("explorer.exe", "/select,$mcpb")
                } else {
                    listOf("open", "-R", mcpb.toString()) // reveals the file in Finder
                }
                // A failure to show the folder is only logged; no further dialog appears.
                runCatching { ProcessBuilder(locator).start() }
                    .onFailure { logger.warn { "Konnte den Ordner nicht anzeigen: ${it.message}" } }
            }
        }
    }

    /**
     * Geordnete Liste der Befehle, mit denen versucht wird, `mcpb` in Claude Desktop zu öffnen.
     */
    private fun openCommands(mcpb: Path): List<List<String>> {
        // Example: "Mac OS X" becomes "mac os x" and takes the `open` branch; "Windows 11"
        // contains "win"; anything else, such as "Linux", uses `xdg-open`.
        val os = System.getProperty("os.name").lowercase()
        val target = mcpb.toString()
        return when {
            os.startsWith("mac") -> listOf(listOf("open", target))
            // Windows order: the package's executable if one was found, then `claude.exe` on PATH,
            // then the LOCALAPPDATA path if that variable is set, and finally `cmd start`. Only
            // the last of these triggers the manual-install hint.
            os.contains("win") -> buildList {
                // MSIX-Installation: Claude.exe im Installationsordner des Pakets.
                msixClaudeExecutable()?.let { add(listOf(it.toString(), target)) }
                // claude.exe über PATH.
                add(listOf("claude.exe", target))
                // Installationspfad unter %LOCALAPPDATA%\AnthropicClaude\claude.exe.
                System.getenv("LOCALAPPDATA")?.let { localAppData ->
                    add(listOf(Path.of(localAppData, "AnthropicClaude", "claude.exe").toString(), target))
                }
                // Letzter Versuch: Standardprogramm über cmd,
                // daher der nachgelagerte Hinweis-Dialog von showManualInstallHint.
                add(listOf("cmd", "/c", "start", "", target))
            }
            else -> listOf(listOf("xdg-open", target)) // hands the file over to the registered handler
        }
    }

    /**
     * Verwendet PowerShell, um die Install-Location des MSIX-Claude-Pakets und damit den
     * passenden `Claude.exe`-Pfad zu bestimmen.
     */
    private fun msixClaudeExecutable(): Path? = runCatching {
        // This runs synchronously, so building the Windows command list can wait on PowerShell.
        val process = ProcessBuilder(
            "powershell", "-NoProfile", "-NonInteractive", "-Command",
            "(Get-AppxPackage *Claude*).InstallLocation",
        ).start()
        val location = process.inputStream.bufferedReader().use { it.readText() }
            .lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
        // If the process has not exited within POWERSHELL_TIMEOUT_SECONDS, it is destroyed and no
        // path is returned.
        if (!process.waitFor(POWERSHELL_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            process.destroy() // hängende PowerShell beenden
            return null
        }
        // With no package found, or empty output, the result is null, and `openCommands` leaves
        // this candidate out. Any exception, for example a missing `powershell`, is also turned
        // into null by `getOrNull`.
        location?.let { Path.of(it, "app", "Claude.exe") }
    }.getOrNull()

    // The same "win" test as in `openCommands`, so the folder locator follows the same OS choice.
    private fun isWindows(): Boolean = "win" in System.getProperty("os.name").lowercase()

    // The controller is disposed first, then the scope is cancelled, which also cancels any
    // extraction still in progress.
    override fun dispose() {
        ctrl.dispose()
        cancel()
    }

    companion object {
        private val logger = KotlinLogging.logger { }
        /**
         * Status-light fills for the running and stopped states.
         */
        private val RUNNING_COLOR = Color.web("#3FB950")
        private val STOPPED_COLOR = Color.web("#8B949E")

        /**
         * Used for the resource path, the extracted target's name and the temp-file prefix.
         */
        private const val MCPB_NAME = "LabOfTrades.mcpb"
        private const val MCPB_RESOURCE = "/com/weldenor/trading/lot/app/mcp/$MCPB_NAME"

        /** Maximale Wartezeit auf die PowerShell-Abfrage. */
        private const val POWERSHELL_TIMEOUT_SECONDS = 10L
    }
}
