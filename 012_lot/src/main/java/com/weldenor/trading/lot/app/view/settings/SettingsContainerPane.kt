package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.lot.app.javafx.dsl.addTab
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.relay.PairingView
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Tab
import javafx.scene.control.TabPane

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Settings container: settings, license, third-party licenses, release notes and about screens under tabs, plus optional AI and pairing tabs. */
class SettingsContainerPane : TabPane(), CoroutineScope, CloseableView
{
    companion object
    {
        private const val SETTINGS_TAB: String = "settingsTab"

        private const val AI_TAB: String = "aiTab"

        private const val PAIRING_TAB: String = "pairingTab"

        private const val LICENSE_TAB: String = "licenseTab"

        private const val OSS_TAB: String = "ossTab"

        private const val RELEASE_NOTES_TAB: String = "releaseNotesTab"

        private const val ABOUT_TAB: String = "aboutTab"

        /** Canonical tab order; optional tabs are inserted at their position so they appear/disappear without reordering. */
        private val TAB_ORDER: List<String> = listOf(
            SETTINGS_TAB, AI_TAB, PAIRING_TAB, LICENSE_TAB, OSS_TAB, RELEASE_NOTES_TAB, ABOUT_TAB
        )
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    // With SupervisorJob a failing collector does not cancel the other, and catchWithLogging logs
    // the failure.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging())

    private val settingsPane = SettingsView()

    private var pairingView: PairingView? = null

    private var pairingTabRequested: Boolean = false

    private var aiView: AiView? = null

    init
    {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        styleClass += "detail"

        addTab {
            id = SETTINGS_TAB
            textProperty().bind(settingsText("container.tab.settings"))
            content = settingsPane
        }
        addTab {
            id = LICENSE_TAB
            textProperty().bind(settingsText("container.tab.license"))
            content = LicenseView()
        }
        addTab {
            id = OSS_TAB
            textProperty().bind(settingsText("container.tab.oss"))
            content = ThirdPartyLicensesView()
        }
        addTab {
            id = RELEASE_NOTES_TAB
            textProperty().bind(settingsText("container.tab.releaseNotes"))
            content = ReleaseNoteView()
        }
        addTab {
            id = ABOUT_TAB
            textProperty().bind(settingsText("container.tab.about"))
            content = AboutView()
        }
        // Only the fixed tabs are affected here; the optional tabs set isClosable themselves when
        // created.
        tabs.forEach { tab -> tab.isClosable = false }

        // react to license changes: the Pairing tab is only shown for the relay remote-control feature
        launch {
            // The flow is collected off the FX thread, so tab changes are moved to it through fx;
            // the scope is passed so the subscription ends when dispose cancels it.
            LicenseManager.featureRemoteControlState(this).collect { licensed -> fx { updatePairingTab(licensed) } }
        }

        // react to license changes: the AI tab is only shown when the MCP feature is licensed
        launch {
            LicenseManager.featureMcpState(this).collect { licensed -> fx { updateAiTab(licensed) } }
        }
    }

    /** Select the Pairing tab if present; the request is remembered so the tab is selected once it appears. */
    fun selectPairingTab()
    {
        pairingTabRequested = true
        tabs.find { it.id == PAIRING_TAB }?.let { selectionModel.select(it) }
    }

    private fun updatePairingTab(licensed: Boolean)
    {
        // The null check keeps repeated licensed emissions from adding a second tab or view.
        if (licensed && pairingView == null)
        {
            val view = PairingView()
            pairingView = view
            val tab = Tab(null, view).apply {
                id = PAIRING_TAB
                textProperty().bind(settingsText("container.tab.pairing"))
                isClosable = false
            }
            insertOrdered(tab)
            // The remembered request lets a selectPairingTab call made before the license arrives
            // still select the tab when it appears; the flag is never cleared, so later
            // re-additions are selected too.
            if (pairingTabRequested)
            {
                selectionModel.select(tab)
            }
        }
        else if (!licensed && pairingView != null)
        {
            // remove the tab and dispose the view (the view is recreated when re-enabled)
            tabs.removeIf { it.id == PAIRING_TAB }
            // Disposal comes after removal from the tabs, so the view is no longer shown once it
            // is disposed.
            pairingView?.dispose()
            pairingView = null
        }
    }

    private fun updateAiTab(licensed: Boolean)
    {
        if (licensed && aiView == null)
        {
            val view = AiView()
            aiView = view
            val tab = Tab(null, view).apply {
                id = AI_TAB
                textProperty().bind(settingsText("container.tab.ai"))
                isClosable = false
            }
            insertOrdered(tab)
        }
        else if (!licensed && aiView != null)
        {
            // remove the tab and dispose the view (the view is recreated when re-enabled)
            tabs.removeIf { it.id == AI_TAB }
            aiView?.dispose()
            aiView = null
        }
    }

    /** Insert a conditional tab at its [TAB_ORDER] position. */
    private fun insertOrdered(tab: Tab)
    {
        val rank = TAB_ORDER.indexOf(tab.id)
        // Finds the first tab ranked after this one; tabs whose ids are not in TAB_ORDER rank -1
        // and are never chosen. Example: inserting the pairing tab (rank 2) into settings, AI,
        // license gives index 2, just before license.
        val index = tabs.indexOfFirst { TAB_ORDER.indexOf(it.id) > rank }
        // No later-ranked tab means the new tab goes at the end.
        tabs.add(if (index < 0) tabs.size else index, tab)
    }

    override fun dispose()
    {
        // Cancelling first stops the license collectors, so no later emission recreates a view
        // that is then disposed.
        scope.cancel()
        settingsPane.dispose()
        // The optional views exist only while licensed, hence the null-safe calls.
        pairingView?.dispose()
        aiView?.dispose()
    }
}
