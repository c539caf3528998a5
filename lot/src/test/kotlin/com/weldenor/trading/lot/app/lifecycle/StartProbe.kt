/*
 * Runs the program's main on the calling thread while a daemon thread polls the JavaFX windows
 * every 200 ms through Platform.runLater and prints each newly seen line once. look describes the
 * showing windows, reports dialog panes as alerts and acts on the licence dialog or the alert as
 * the action asks. accepted keeps Accept to a single press across polls.
 */
package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.trading.lot.app.main as lotMain
import com.weldenor.trading.lot.app.view.common.LicenseDialog
import com.weldenor.trading.lot.app.view.settings.LicenseView
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.stage.Stage
import javafx.stage.Window
import kotlin.concurrent.thread

/**
 * Entry for the child processes of [AppStartTest]: runs the program's own main and, beside it,
 * reports the showing windows on stdout as `PROBE ...` lines. With `-Dprobe.action=licence` it types
 * a key into the licence dialog and presses Accept; with `close-alert` it closes a shown alert.
 */
fun main(args: Array<String>) {
    val action = System.getProperty("probe.action", "")
    thread(isDaemon = true, name = "start-probe") {
        val printed = HashSet<String>()
        while (true) {
            Thread.sleep(200)
            val lines = try {
                val f = CompletableFuture<List<String>>()
                // An exception inside look becomes a FAILED line instead of ending the loop.
                Platform.runLater { f.complete(runCatching { look(action) }.getOrElse { listOf("FAILED $it") }) }
                // Waits up to 10 seconds for the FX thread. A timeout or a toolkit that has not
                // started yet throws, and that round is skipped.
                f.get(10, TimeUnit.SECONDS)
            } catch (_: Exception) {
                continue // the toolkit is not up yet
            }
            // printed keeps every line already sent, so a state that stays the same is reported
            // only once.
            for (line in lines) if (printed.add(line)) println("PROBE $line")
        }
    }
    lotMain(args)
}

/**
 * Set once Accept has been fired, so later polls do not type and press again.
 */
private var accepted = false

private fun Node.all(): Sequence<Node> = sequenceOf(this) +
    ((this as? Parent)?.childrenUnmodifiable?.asSequence()?.flatMap { it.all() } ?: emptySequence())

private fun look(action: String): List<String> {
    val out = mutableListOf<String>()
    val showing = Window.getWindows().filter { it.isShowing }
    // A window without a scene root is listed as -.
    out += "SHOWING " + showing.joinToString(",") { it.scene?.root?.javaClass?.simpleName ?: "-" }
    for (w in showing) {
        val root = w.scene?.root ?: continue
        out += "WINDOW ${root.javaClass.simpleName}|${(w as? Stage)?.title}"
        (root.all().firstOrNull { it is DialogPane } as DialogPane?)?.let { pane ->
            out += "ALERT ${pane.styleClass.joinToString(",")}|${pane.headerText}|${pane.contentText}"
            if (action == "close-alert") w.hide()
        }
        if (root is LicenseDialog && action == "licence") {
            val nodes = root.all().toList()
            if (!accepted) {
                // Scrolls each LicenseView to its end. Accept is pressed only when it is enabled;
                // otherwise the next poll tries again.
                nodes.filterIsInstance<LicenseView>().forEach { it.vvalue = it.vmax }
                nodes.filterIsInstance<TextField>().first().text = "PROBE-KEY-0001"
                val accept = nodes.filterIsInstance<Button>().first { "btn-primary" in it.styleClass }
                if (!accept.isDisabled) {
                    accept.fire()
                    accepted = true
                    out += "ACCEPT FIRED"
                }
            }
            // Reports only visible labels that carry the error style class.
            nodes.filterIsInstance<Label>().filter { "error" in it.styleClass && it.isVisible }
                .forEach { out += "LICENCE-ERROR ${it.text}" }
        }
    }
    return out
}
