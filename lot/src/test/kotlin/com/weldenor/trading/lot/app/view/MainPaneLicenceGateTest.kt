package com.weldenor.trading.lot.app.view

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.app.lifecycle.AppInitializer
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.app.view.FxTestSupport.waitFor
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.stage.Stage
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

/**
 * The start path after the EULA gate (AppInitializer.runStep2WithUI -> showMainPane -> MainPane /
 * MenuView) on a fresh test database, with the licence server stand-in that refuses every key:
 * the main window opens, and the side menu shows no licensed section or item.
 */
class MainPaneLicenceGateTest {

    /**
     * lateinit: tearDown closes the stage only if the test got as far as creating it.
     */
    private lateinit var stage: Stage

    @BeforeTest
    fun setUp() {
        FxTestSupport.start()
        TestDatabases.connectLot()
    }

    @AfterTest
    fun tearDown() {
        if (::stage.isInitialized) onFx { stage.close() }
        TestDatabases.disconnectLot()
    }

    @Test
    fun `main pane opens behind the accepted EULA and the refused licence shows no licensed menu entry`() {
        // EULA accepted, a key the licence server (stand-in) refuses
        PreConfiguration.save { it.copy(licenseKey = "TEST-KEY-REFUSED", licenseAcceptedVersion = it.licenseAgreementVersion) }
        // The refused key goes into the saved configuration and into LicenseManager's state. The
        // refresh runs blocking, so the refusal is in before the window is built.
        LicenseManager.licenseKeyPropertyState.value = "TEST-KEY-REFUSED"
        runBlocking { LicenseManager.refreshLicenses() }
        // A refused key still ends loading, with an empty list of valid licences. The menu is
        // expected to hide its licensed entries in this state.
        assertTrue(LicenseManager.licensesLoaded.value, "a refused key still counts as loaded")
        assertEquals(emptyList(), LicenseManager.validLicenses.value)

        // A Stage has to be created on the FX thread.
        stage = onFx { Stage() }
        // The callback ignores both of its arguments. Only runStep2WithUI is exercised.
        onFx { AppInitializer { _, _ -> }.runStep2WithUI(stage) }

        assertTrue(waitFor { stage.isShowing && stage.scene?.root != null }, "main window not shown")
        assertIs<MainPane>(onFx { stage.scene.root })

        // licence flows reach the menu through the FX thread; give them time to settle
        Thread.sleep(1_000)
        onFx {
            val root = stage.scene.root
            val sections = root.lookupAll(".menu-section")
            val items = root.lookupAll(".menu-item")
            // The entries are built but hidden, so the counts here and the visibility checks below
            // test different things.
            assertEquals(4, sections.size, "ARGON, CARBON, TITAN and Sandbox headers")
            assertTrue(items.size >= 20, "every menu entry is built")
            assertFalse(sections.any(Node::isVisible), "no section header without a licence")
            assertFalse(items.any(Node::isVisible), "no menu item without a licence")

            // The footer keeps what needs no licence: the TWS connection and the settings cog.
            val iconButtons = root.lookupAll(".icon-item").filterIsInstance<Button>()
            // streaming mode and tasks need a licence; the settings cog does not
            assertEquals(1, iconButtons.count { it.isVisible }, "only the settings cog of the icon buttons")
        }
    }
}
