/*
 * Drives LicenseDialog in a 600 by 700 stage. The test enters a key and scrolls the EULA view to
 * its end so the accept button enables, then fires that button. It then checks that an error label
 * shows, the window stays open and PreConfiguration still holds a null key and accepted version 0.
 * setUp writes exactly those values first, so the final assertions reflect only this run. Every
 * node access goes through onFx, and waitFor polls for layout and the asynchronous outcome.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.view.FxTestSupport
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.app.view.FxTestSupport.waitFor
import com.weldenor.trading.lot.app.view.settings.LicenseView
import com.weldenor.trading.lot.business.config.PreConfiguration
import javafx.scene.Node
import javafx.scene.Parent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.stage.Stage
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The EULA / licence-key dialog on the start path: when the licence server (its stand-in always
 * refuses) refuses the key, the dialog shows an error, stays open, and neither the key nor the
 * acceptance is stored, so AppInitializer opens no main window.
 */
class LicenseDialogRefusedTest {

    private lateinit var stage: Stage

    @BeforeTest
    fun setUp() {
        FxTestSupport.start()
        // Touching appHome makes PreConfiguration read and write the temporary app home, not the
        // user's.
        TestDatabases.appHome
        // Starts from no key and no acceptance, the same values the final assertions expect to
        // find unchanged.
        PreConfiguration.save { it.copy(licenseKey = null, licenseAcceptedVersion = 0, eulaAcceptanceReporting = true) }
    }

    @AfterTest
    fun tearDown() {
        onFx { stage.close() }
    }

    /**
     * Depth-first list of every descendant, not including the receiver itself.
     */
    private fun Parent.all(): List<Node> =
        childrenUnmodifiable.flatMap { listOf(it) + ((it as? Parent)?.all() ?: emptyList()) }

    @Test
    fun `a refused licence key keeps the dialog open with an error and stores nothing`() {
        val dialog = onFx {
            val d = LicenseDialog()
            stage = Stage().apply { scene = Scene(d, 600.0, 700.0); show() }
            d
        }
        // the accept button is enabled only once the EULA was scrolled to its end
        assertTrue(waitFor { dialog.all().any { it is LicenseView } })
        val view = onFx { dialog.all().filterIsInstance<LicenseView>().single() }
        // The first text field in tree order is the key field this test fills.
        onFx { dialog.all().filterIsInstance<TextField>().first().text = "TEST-KEY-REFUSED" }
        val accept = onFx { dialog.all().filterIsInstance<Button>().single { "btn-primary" in it.styleClass } }
        // Scrolling to the end only means something once the EULA text is taller than its
        // viewport; the 1.0 margin ignores rounding.
        assertTrue(waitFor { view.content.layoutBounds.height > view.viewportBounds.height + 1.0 }, "the text is laid out, longer than its view")
        assertTrue(onFx { accept.isDisable }, "accept disabled while the EULA is unread")
        // A vvalue of 1.0 scrolls the EULA to its bottom, which is what enables accept.
        onFx { view.vvalue = 1.0 }
        assertTrue(waitFor { !accept.isDisable }, "accept enabled after reading the EULA")

        onFx { accept.fire() }

        // A lambda, so every poll looks the label up afresh.
        val error = { dialog.all().filterIsInstance<Label>().single { "error" in it.styleClass } }
        assertTrue(waitFor { error().isVisible && !error().text.isNullOrEmpty() }, "the refusal is shown")
        // Accept is disabled while the request runs, so seeing it enabled again marks the
        // request's end.
        assertTrue(waitFor { !accept.isDisable }, "the request has ended")
        assertTrue(onFx { stage.isShowing }, "the dialog stays open")
        assertEquals(0, PreConfiguration.state.value.licenseAcceptedVersion, "acceptance not stored")
        assertNull(PreConfiguration.state.value.licenseKey, "key not stored")
    }
}
