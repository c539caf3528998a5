/*
 * Drives the settings screen on the JavaFX thread through FxTestSupport: setUp prepares the
 * temporary app home and stores a known TWS host, each test opens SettingsView in its own Stage,
 * and tearDown closes every Stage opened. The test finds the host field by the text it shows,
 * edits it, fires the footer's primary button and polls PreConfiguration until the new host
 * arrives. A second screen opened afterwards must show that host, so the save has to reach the
 * shared configuration and not only the first view.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.view.FxTestSupport
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.app.view.FxTestSupport.waitFor
import com.weldenor.trading.lot.business.config.PreConfiguration
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.stage.Stage
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The settings screen (SettingsView + SettingsController): a changed TWS host is saved by the
 * Save button into the configuration, and a newly opened settings screen reads it back.
 */
class SettingsViewSaveTest {

    /**
     * Holds every Stage that open() shows, including the reopened screen, so tearDown can close
     * them all.
     */
    private val stages = mutableListOf<Stage>()

    @BeforeTest
    fun setUp() {
        FxTestSupport.start()
        // temporary app home and preferences, never the user's
        TestDatabases.appHome
        // A known starting host lets the field be found by its text and makes the later edit a
        // real change.
        PreConfiguration.save { it.copy(twsHost = "127.0.0.1") }
    }

    @AfterTest
    fun tearDown() {
        onFx { stages.forEach { it.close() } }
    }

    /**
     * The view and its Stage are created and shown on the FX thread, because JavaFX scene objects
     * are built and shown there; only the view is handed back.
     */
    private fun open(): SettingsView = onFx {
        val view = SettingsView()
        stages += Stage().apply { scene = Scene(view, 900.0, 700.0); show() }
        view
    }

    /**
     * Matches by the text on display; PasswordField is a subclass of TextField, so it is excluded
     * and cannot be taken for the host field.
     */
    private fun SettingsView.hostField(host: String): TextField? =
        lookupAll(".text-field").filterIsInstance<TextField>()
            .firstOrNull { it !is PasswordField && it.text == host }

    /**
     * single throws unless exactly one primary button sits directly inside the settings footer, so
     * other primary buttons on the screen are ignored.
     */
    private fun SettingsView.saveButton(): Button =
        lookupAll(".btn-primary").filterIsInstance<Button>().single { it.parent.styleClass.contains("settings-footer") }

    @Test
    fun `a changed TWS host is saved and read back by a new settings screen`() {
        val view = open()
        assertTrue(waitFor { view.hostField("127.0.0.1") != null }, "host field shows the stored host")
        assertTrue(onFx { view.saveButton().isDisable }, "nothing to save before an edit")

        onFx { view.hostField("127.0.0.1")!!.text = "10.0.0.5" }
        // waitFor polls, so Save may become enabled a little after the text changes.
        assertTrue(waitFor { !view.saveButton().isDisable }, "the edit enables Save")
        onFx { view.saveButton().fire() }

        assertTrue(waitFor { PreConfiguration.state.value.twsHost == "10.0.0.5" }, "saved into the configuration")
        assertTrue(waitFor { view.saveButton().isDisable }, "Save disabled again once saved")

        // A fresh SettingsView, so the host it shows can only come from the stored configuration.
        val reopened = open()
        assertTrue(waitFor { reopened.hostField("10.0.0.5") != null }, "a new settings screen reads the saved host")
        assertEquals("10.0.0.5", PreConfiguration.state.value.twsHost)
    }
}
