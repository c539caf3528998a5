/*
 * Each test launches the program in a separate JVM with this test's class path and reads its
 * output. A reader thread gathers the lines, and await polls the PROBE lines until one matches or
 * the process dies. Expected texts are looked up in the English bundles, so they follow edits to
 * the bundles. After each test every child and its descendants are killed.
 */
package com.weldenor.trading.lot.app.lifecycle

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.view.settings.LicenseView
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Starts the real program (Main -> AppArgs -> App) as child processes under the test's display
 * (Xvfb), each through [main] in StartProbe.kt, on a fresh app home whose preferences switch
 * diagnostics off and choose English.
 */
class AppStartTest {
    private val home: Path = Files.createTempDirectory("lot-start-home")
    private val children = mutableListOf<Child>()

    private class Child(val process: Process) {
        // The reader thread fills this list while the test reads it, hence the synchronized list
        // and the synchronized copy taken in probe.
        val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        init {
            thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
        }

        fun probe(): List<String> = synchronized(lines) { lines.filter { it.startsWith("PROBE ") }.map { it.removePrefix("PROBE ") } }

        // Polls every 200 ms, for up to seconds (120 by default), for the first probe line that
        // found accepts. If the process has died it stops early, and then it fails with the probe
        // lines and the last 30 output lines.
        fun await(what: String, seconds: Long = 120, found: (String) -> Boolean): String {
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
            while (System.nanoTime() < end) {
                probe().firstOrNull(found)?.let { return it }
                if (!process.isAlive) break
                Thread.sleep(200)
            }
            throw AssertionError("no $what; probe: ${probe()}; tail: ${lines.takeLast(30).joinToString("\n")}")
        }
    }

    init {
        // Writes the preferences file under the prefs root that each child gets as userRoot, so
        // the very first start already has diagnostics off and English chosen.
        home.resolve("prefs/.java/.userPrefs/com/tns/lot").createDirectories().resolve("prefs.xml").writeText(
            """
            <?xml version="1.0" encoding="UTF-8" standalone="no"?>
            <!DOCTYPE map SYSTEM "http://java.sun.com/dtd/preferences.dtd">
            <map MAP_XML_VERSION="1.0">
              <entry key="SENTRY_ENABLED" value="false"/>
              <entry key="LANGUAGE" value="ENGLISH"/>
            </map>
            """.trimIndent()
        )
    }

    private fun start(action: String): Child {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // The child runs StartProbeKt on the same Java and class path, with the prefs root in the
        // temporary home, the probe action as a system property and --app-home. Error output is
        // merged into standard output so the reader sees it too.
        val process = ProcessBuilder(
            java, "-Djava.util.prefs.userRoot=${home.resolve("prefs")}", "-Dprobe.action=$action",
            "-cp", System.getProperty("java.class.path"),
            "com.weldenor.trading.lot.app.lifecycle.StartProbeKt", "--app-home", home.toString(),
        ).redirectErrorStream(true).start()
        return Child(process).also { children += it }
    }

    @AfterTest
    fun stop() {
        for (child in children) {
            // Descendants are killed first, because killing the parent does not end processes it
            // started.
            child.process.descendants().forEach { it.destroyForcibly() }
            child.process.destroyForcibly().waitFor(20, TimeUnit.SECONDS)
        }
    }

    private fun eula(key: String) = I18n.string(LicenseView::class.java, "eula", key, Locale.ENGLISH)
    private fun appinit(key: String) = I18n.string(AppInitBundle::class.java, "appinit", key, Locale.ENGLISH)

    @Test
    fun `without a licence the start stops at the licence dialog, the key is refused and no main window opens`() {
        val app = start("licence")

        app.await("licence dialog") { it == "WINDOW LicenseDialog|${eula("dialog.title")}" }
        app.await("Accept pressed") { it == "ACCEPT FIRED" }
        // A bare "LICENCE-ERROR " line is skipped, so the error label must carry text before it
        // counts as the refusal.
        app.await("refusal") { it.startsWith("LICENCE-ERROR ") && it != "LICENCE-ERROR " }
            .let { assertEquals("LICENCE-ERROR ${eula("dialog.validationError")}", it) }
        // Waits two seconds so that a main window opening late would still appear before the
        // checks.
        Thread.sleep(2000)
        assertTrue(app.process.isAlive)
        // The last SHOWING line must list only the licence dialog, so no other window opened.
        assertEquals("SHOWING LicenseDialog", app.probe().last { it.startsWith("SHOWING ") })
    }

    @Test
    fun `a second start on the same app home warns that the program is already running and exits`() {
        // The first instance holds the app home while it waits at the licence dialog.
        start("").await("first instance at the licence dialog") { it.startsWith("WINDOW LicenseDialog|") }

        val second = start("close-alert")
        val alert = second.await("already-running alert") { it.startsWith("ALERT ") }
        assertTrue(second.process.waitFor(60, TimeUnit.SECONDS), "the second instance did not end")
        // An ALERT line holds the style classes, header and content, separated by |.
        val (classes, header, content) = alert.removePrefix("ALERT ").split("|")
        assertTrue("warning" in classes.split(","), classes)
        assertEquals(appinit("appinit.error.alreadyRunning.header"), header)
        assertEquals(appinit("appinit.error.alreadyRunning.content"), content)
        // Exit code 1 marks the refused second start.
        assertEquals(1, second.process.exitValue())
    }
}
