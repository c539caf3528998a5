/*
 * Renders every AppInitStatus, including one Database status per DbConnectStep, in each Language.
 * Each text is pushed into a real SplashScreen, and the test reads back what the status label
 * shows. Every shown text must be non-blank and must not have the form of a missing-key marker.
 * The lot-progress status must also keep both of its counts.
 */
package com.weldenor.trading.lot.splashscreen

import com.weldenor.common.db.DbConnectStep
import com.weldenor.trading.lot.app.lifecycle.AppInitStatus
import com.weldenor.trading.lot.app.lifecycle.render
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.business.config.Language
import javafx.scene.control.Label
import javafx.stage.Stage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Needs a display (the build runs under Xvfb). */
class SplashScreenTextsTest {
    @Test
    fun `the splash screen shows every init status as text in each language, never a missing-key marker`() {
        val statuses = listOf(
            AppInitStatus.InitDiagnostics, AppInitStatus.InitOsConfig, AppInitStatus.InitLicenseManager,
            AppInitStatus.CreatingDatabaseBackup, AppInitStatus.InitDatabase, AppInitStatus.PnlLots(3, 7),
            AppInitStatus.InitTwsConnection,
        ) + DbConnectStep.entries.map { AppInitStatus.Database(it) }
        val shown = onFx {
            val splash = SplashScreen()
            val stage = Stage()
            splash.start(stage)
            try {
                val label = stage.scene.root.lookup(".splash-status") as Label
                Language.entries.flatMap { language ->
                    statuses.map { status ->
                        splash.handleApplicationNotification(
                            SplashScreen.ProgressWithTextNotification(0.5, status.render(language.locale))
                        )
                        label.text
                    }
                }
            } finally {
                // finally hides the stage even when the label lookup or a render throws.
                stage.hide()
            }
        }
        assertEquals(Language.entries.size * statuses.size, shown.size)
        for (text in shown) {
            assertTrue(text.isNotBlank())
            // The test treats a text that starts and ends with ! and holds a colon as a
            // missing-key marker.
            assertFalse(Regex("^!.*:.*!$").matches(text), "missing key: $text")
        }
        // PnlLots(3, 7) must show both 3 and 7 in at least one rendered text.
        assertTrue(shown.any { "3" in it && "7" in it }, "lot progress without its counts: $shown")
    }
}
