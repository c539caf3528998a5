/*
 * Builds the navigation sidebar: a clickable top image, a scrollable list of collapsible sections
 * of menu entries, a row of status and utility buttons, an update hint and a clickable logo. Every
 * selection takes the same path: state.select marks the item, then EventManager fires a
 * SelectMenuItemEvent carrying a newly built view for it. The visibility of section headers,
 * entries and several buttons follows StateFlows from LicenseManager and UpdateManager, bound
 * through bindFlow or toObservableValue. The view is also its own CoroutineScope on Dispatchers.IO
 * with a SupervisorJob, and dispose cancels that scope.
 */
package com.weldenor.trading.lot.app.view

import com.weldenor.trading.lot.app.event.SelectMenuItemEvent
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addResizableImageView
import com.weldenor.trading.lot.app.javafx.dsl.addScrollPane
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.tooltip
import com.weldenor.trading.lot.app.javafx.svg.svgImage
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.app.view.account.AccountsView
import com.weldenor.trading.lot.app.view.assignment.AssignmentView
import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.daytrading.DayTradingSessionsView
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.McpStatusButton
import com.weldenor.trading.lot.app.view.helper.RemoteConnectionButton
import com.weldenor.trading.lot.app.view.helper.TwsConnectionButton
import com.weldenor.trading.lot.app.view.mt5.M5TradeView
import com.weldenor.trading.lot.app.view.optionviewer.PositionsView
import com.weldenor.trading.lot.app.view.order.OrdersPane
import com.weldenor.trading.lot.app.view.settings.SettingsContainerPane
import com.weldenor.trading.lot.app.view.strategy.EarningsVolaEdgePane
import com.weldenor.trading.lot.app.view.strategy.EgsView
import com.weldenor.trading.lot.app.view.strategy.FibonacciView
import com.weldenor.trading.lot.app.view.strategy.FourDTEView
import com.weldenor.trading.lot.app.view.strategy.FourtyFiveDTEView
import com.weldenor.trading.lot.app.view.strategy.IWMView
import com.weldenor.trading.lot.app.view.strategy.IncomeTradeView
import com.weldenor.trading.lot.app.view.strategy.MMSView
import com.weldenor.trading.lot.app.view.strategy.MagicMahomesView
import com.weldenor.trading.lot.app.view.strategy.OpeningStockView
import com.weldenor.trading.lot.app.view.strategy.PreEarningsView
import com.weldenor.trading.lot.app.view.strategy.SmartEntryEquitiesView
import com.weldenor.trading.lot.app.view.strategy.SmartEntryOptionsView
import com.weldenor.trading.lot.app.view.strategy.SpxIronCondorView
import com.weldenor.trading.lot.app.view.strategy.StrategiesView
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEClosingPutView
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEOpeningPut21View
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEOpeningPutIWMView
import com.weldenor.trading.lot.app.view.task.TaskManagerPane
import com.weldenor.trading.lot.app.view.tool.ToolContainerPane
import com.weldenor.trading.lot.app.view.trades.Trades2ReportView
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.config.StreamingMode
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.update.UpdateManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.util.coroutine.bindFlow

import java.awt.Desktop
import java.net.URI

import javafx.animation.RotateTransition
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Cursor
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ScrollPane
import javafx.scene.input.MouseButton
import javafx.util.Duration

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow

import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon
import org.tbee.javafx.scene.layout.MigPane

/**
 * Das ist die View für das Menü
 */
class MenuView : MigPane("filly, ins 0"),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()), CloseableView {

    /**
     * Shared by every click handler and by addSectionItem; the home, settings and task buttons go
     * through the same select call as the section entries, so all selections pass through one
     * object.
     */
    private val state = MenuState()
    /**
     * Assigned once in the init block after the entries are built; computePrefWidth reads its
     * children, so this field must be set before any layout pass asks for a preferred width.
     */
    private lateinit var itemsPane: MigPane

    init {
        // The stylesheet is added to this pane, so the menu style classes set below apply only
        // inside this subtree.
        stylesheets += "/com/weldenor/trading/lot/app/style/view/menu.css"

        styleClass += "menu"

        // hmin and hmax are both 10%, which pins the image to a tenth of the menu height;
        // prefWidth 0 keeps the image from widening the menu, and growx stretches it to whatever
        // width the column gets.
        addResizableImageView(svgImage("/com/weldenor/trading/lot/app/asset/view/menu/testtubes_deprecated.svg"), "hmin 10%, hmax 10%, growx, wrap") {
            prefWidth = 0.0
            cursor = Cursor.HAND
            onMouseClicked = EventHandler {
                // The state is updated first and then the event is fired with a HomeView built
                // inside the handler, so each click creates a new instance.
                state.select(MenuItemEnum.HOME)

                EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.HOME, HomeView()))
            }
        }

        // One column that grows and fills, so every header and entry label spans the full width
        // and the whole row is clickable.
        MigPane("fill, ins 0", "[grow, fill]").also {
            it.styleClass += "menu-items"

            // Only the Argon section starts expanded. Section headers are hidden
            // for unlicensed users, and hidemode 3 lets hidden rows take no space.
            val argonExpanded = SimpleBooleanProperty(true)
            // The header and each entry below share argonExpanded, so one click on the header
            // shows or hides the whole group; each call passes this view as the CoroutineScope
            // argument.
            it.addSectionHeader("menu.sectionArgon.label", argonExpanded, LicenseManager.argonLicensedState(this))
            // The trailing lambda is stored as paneFactory and runs only when the entry is
            // clicked, so no strategy view is built while the menu is being assembled.
            it.addSectionItem(MenuItemEnum.ARGON_ZERO_DTE_OPENING_PUT, "menu.zeroDteOpeningPut.item", argonExpanded, LicenseManager.argon0DTEOpeningPutLicensedState(this)) { ZeroDTEOpeningPut21View() }
            it.addSectionItem(MenuItemEnum.ARGON_ZERO_DTE_OPENING_PUT_IWM, "menu.zeroDteOpeningPutIwm.item", argonExpanded, LicenseManager.argon0DTEOpeningPutIWMLicensedState(this)) { ZeroDTEOpeningPutIWMView() }
            it.addSectionItem(MenuItemEnum.ARGON_ZERO_DTE_CLOSING_PUT, "menu.zeroDteClosingPut.item", argonExpanded, LicenseManager.argon0DTEClosingPutLicensedState(this)) { ZeroDTEClosingPutView() }
            it.addSectionItem(MenuItemEnum.ARGON_SPX_IRON_CONDOR, "menu.spxIronCondor.item", argonExpanded, LicenseManager.argon0DTESpxIronCondorLicensedState(this)) { SpxIronCondorView() }
            it.addSectionItem(MenuItemEnum.ARGON_FOUR_DTE_WEEKLY, "menu.fourDteWeekly.item", argonExpanded, LicenseManager.argon4DTEWeeklyLicensedState(this)) { FourDTEView() }
            it.addSectionItem(MenuItemEnum.ARGON_FOURTYFIVE_DTE_STRANGLE, "menu.fourtyFiveDteStrangle.item", argonExpanded, LicenseManager.argon45DTEStrangleLicensedState(this)) { FourtyFiveDTEView() }
            it.addSectionItem(MenuItemEnum.ARGON_INCOME_TRADE, "menu.incomeTrade.item", argonExpanded, LicenseManager.argonIncomeTradeLicensedState(this)) { IncomeTradeView() }
            it.addSectionItem(MenuItemEnum.ARGON_FIBONACCI, "menu.fibonacci.item", argonExpanded, LicenseManager.argonFibonacciLicensedState(this)) { FibonacciView() }
            it.addSectionItem(MenuItemEnum.ARGON_SMART_ENTRY_OPTIONS, "menu.smartEntryOptions.item", argonExpanded, LicenseManager.argonSmartEntryLicensedState(this)) { SmartEntryOptionsView() }
            it.addSectionItem(MenuItemEnum.ARGON_MMS, "menu.mms.item", argonExpanded, LicenseManager.argonMmsLicensedState(this)) { MMSView() }
            it.addSectionItem(MenuItemEnum.ARGON_PRE_EARNINGS, "menu.preEarnings.item", argonExpanded, LicenseManager.argonPreEarningsLicensedState(this)) { PreEarningsView() }

            // Each section gets its own property, so toggling one header never changes another;
            // this one and those below start collapsed.
            val carbonExpanded = SimpleBooleanProperty(false)
            it.addSectionHeader("menu.sectionCarbon.label", carbonExpanded, LicenseManager.carbonLicensedState(this))
            // All four controlling entries use the same license flow, so they appear or disappear
            // together, while the positions entry has its own flow.
            it.addSectionItem(MenuItemEnum.CARBON_ZUORDNUNG, "menu.assignment.item", carbonExpanded, LicenseManager.carbonControllingLicensedState(this)) { AssignmentView() }
            it.addSectionItem(MenuItemEnum.CARBON_TRADES_REPORT, "menu.tradesReport.item", carbonExpanded, LicenseManager.carbonControllingLicensedState(this)) { Trades2ReportView() }
            it.addSectionItem(MenuItemEnum.CARBON_STRATEGIES, "menu.strategies.item", carbonExpanded, LicenseManager.carbonControllingLicensedState(this)) { StrategiesView() }
            it.addSectionItem(MenuItemEnum.CARBON_ACCOUNTS, "menu.accounts.item", carbonExpanded, LicenseManager.carbonControllingLicensedState(this)) { AccountsView() }
            it.addSectionItem(MenuItemEnum.CARBON_POSITIONS, "menu.positions.item", carbonExpanded, LicenseManager.carbonPositionViewLicensedState(this)) { PositionsView() }

            val titanExpanded = SimpleBooleanProperty(false)
            it.addSectionHeader("menu.sectionTitan.label", titanExpanded, LicenseManager.titanLicensedState(this))
            it.addSectionItem(MenuItemEnum.TITAN, "menu.egs.item", titanExpanded, LicenseManager.titanEgsLicensedStateState(this)) { EgsView() }
            it.addSectionItem(MenuItemEnum.TITAN_SMART_ENTRY_EQUITY, "menu.smartEntryEquity.item", titanExpanded, LicenseManager.titanSmartEntryLicensedState(this)) { SmartEntryEquitiesView() }
            it.addSectionItem(MenuItemEnum.TITAN_OPENING_STOCK, "menu.openingStock.item", titanExpanded, LicenseManager.titanOpeningStockLicensedState(this)) { OpeningStockView() }

            val devExpanded = SimpleBooleanProperty(false)
            // Only this header changes devExpanded; while it is hidden the flag stays false, so
            // the sandbox entries stay hidden even when their own feature flows are true.
            it.addSectionHeader("menu.sectionSandbox.label", devExpanded, LicenseManager.devSection(this))
            it.addSectionItem(MenuItemEnum.SANDBOX_MT5, "menu.mt5.item", devExpanded, LicenseManager.featureMt5Signal(this)) { M5TradeView() }
            it.addSectionItem(MenuItemEnum.SANDBOX_IWM, "menu.iwm.item", devExpanded, LicenseManager.featureDevState(this)) { IWMView() }
            it.addSectionItem(MenuItemEnum.SANDBOX_MAGIC_MAHOMES, "menu.magicMahomes.item", devExpanded, LicenseManager.featureDevState(this)) { MagicMahomesView() }
            it.addSectionItem(MenuItemEnum.SANDBOX_ORDERS, "menu.orders.item", devExpanded, LicenseManager.featureDevState(this)) { OrdersPane() }
            it.addSectionItem(MenuItemEnum.SANDBOX_EARNINGS_VOLA_EDGE, "menu.earningsVolaEdge.item", devExpanded, LicenseManager.featureDevState(this)) { EarningsVolaEdgePane() }
            it.addSectionItem(MenuItemEnum.SANDBOX_TOOLS, "menu.tools.item", devExpanded, LicenseManager.featureDevState(this)) { ToolContainerPane() }
            it.addSectionItem(MenuItemEnum.SANDBOX_DAY_TRADING, "menu.dayTrading.item", devExpanded, LicenseManager.dayTradingJournalLicensedState(this)) { DayTradingSessionsView() }
        }.also { pane ->
            itemsPane = pane

            // grow and push give the list all spare height, and hmin 0 lets it shrink below its
            // content so the list scrolls instead of pushing the button row out of view.
            addScrollPane("grow, push, hmin 0, wrap") {
                styleClass += "shell-scroll"
                // Fitting to width with no horizontal bar means long labels never scroll sideways;
                // the menu instead widens through computePrefWidth.
                isFitToWidth = true
                hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
                vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
                content = pane
            }
        }

        // Right-aligned row with the connection status buttons and the utility buttons;
        // hidemode 3 lets hidden buttons take no space.
        addMigPane("ins 0", constraints = "align right, wrap") {
            // Each status button receives the outer MenuView, not the inner pane that is the
            // receiver here; only the first lacks hidemode 3, so the others take no space while
            // hidden.
            add(TwsConnectionButton(this@MenuView), "gap right 0")
            add(RemoteConnectionButton(this@MenuView), "gap right 0, hidemode 3")
            add(McpStatusButton(this@MenuView), "gap right 0, hidemode 3")

            // Streaming mode button: shown only when its feature flow is true, and its icon and
            // tooltip follow the current streaming mode.
            addButton("", FontIcon(FontAwesomeSolid.EYE), "gap right 0, hidemode 3") {
                styleClass += "icon-item"

                visibleProperty().bindFlow(LicenseManager.featureStreamingModeState(this@MenuView))
                // Icon and tooltip are rebuilt on each emission of PreConfiguration.state; both
                // when blocks list all three modes with no else, so a new StreamingMode value
                // needs a branch in each.
                graphicProperty().bindFlow(PreConfiguration.state) {
                    when (it.streamingMode) {
                        StreamingMode.OFF -> FontIcon(FontAwesomeSolid.EYE)
                        StreamingMode.HIDE_BALANCE -> FontIcon(FontAwesomeSolid.EYE_SLASH)
                        StreamingMode.HIDE_BALANCE_AND_PNL -> FontIcon(FontAwesomeSolid.LOW_VISION)
                    }
                }
                tooltipProperty().bindFlow(PreConfiguration.state) {
                    tooltip {
                        text = when (it.streamingMode) {
                            StreamingMode.OFF -> shellString("menu.streamingOff.tooltip")
                            StreamingMode.HIDE_BALANCE -> shellString("menu.streamingHideBalance.tooltip")
                            StreamingMode.HIDE_BALANCE_AND_PNL -> shellString("menu.streamingHidePnl.tooltip")
                        }
                    }
                }

                // A primary click advances the mode with next and saves a copy of the current
                // config; save receives a transform, so the change is computed from the stored
                // config rather than from the button state.
                onAction = EventHandler {
                    PreConfiguration.save { config -> config.copy(streamingMode = config.streamingMode.next()) }
                }
                // JavaFX buttons fire onAction only for the primary button, so a secondary click
                // runs just this handler and steps the mode back with previous.
                onMouseClicked = EventHandler { event ->
                    if (event.button == MouseButton.SECONDARY) {
                        PreConfiguration.save { config -> config.copy(streamingMode = config.streamingMode.previous()) }
                    }
                }
            }

            // The settings button has no visibility binding, so it is always shown.
            addButton("", FontIcon(FontAwesomeSolid.COG), "gap right 0") {
                styleClass += "icon-item"

                tooltip = tooltip {
                    // The text is bound rather than set, so it keeps following whatever value
                    // shellText supplies; the tasks tooltip works the same way.
                    textProperty().bind(shellText("menu.settings.tooltip"))
                }

                onAction = EventHandler {
                    state.select(MenuItemEnum.SETTINGS)
                    EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.SETTINGS, SettingsContainerPane()))
                }
            }

            // Last in the row, hidden and taking no space unless featureTaskManager reports true;
            // selection works like the settings button.
            addButton("", FontIcon(FontAwesomeSolid.TASKS), "hidemode 3") {
                styleClass += "icon-item"

                tooltip = tooltip {
                    textProperty().bind(shellText("menu.tasks.tooltip"))
                }

                visibleProperty().bindFlow(LicenseManager.featureTaskManager(this@MenuView))

                onAction = EventHandler {
                    state.select(MenuItemEnum.TASKS)
                    EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.TASKS, TaskManagerPane()))
                }
            }
        }

        // A full-width divider between the button row and the update hint and logo below.
        addSeparator("growx, pushx, wrap") {
            styleClass += "shell-divider"
        }

        // The hint exists all the time but shows, and takes space, only while
        // UpdateManager.requireUpdate is true.
        addLabel(constraints = "center, hidemode 3, wrap") {
            styleClass += "update-hint"
            textProperty().bind(shellText("menu.updateAvailable.label"))
            cursor = Cursor.HAND

            visibleProperty().bindFlow(UpdateManager.requireUpdate)

            onMouseClicked = EventHandler { showUpdateDialog() }
        }

        // The logo is pinned to 5% of the menu height and, like the top image, has prefWidth 0 so
        // it never drives the menu width.
        addResizableImageView(svgImage("/com/weldenor/trading/lot/app/asset/view/menu/logo.svg"), "hmin 5%, hmax 5%, growx, wrap") {
            prefWidth = 0.0
            cursor = Cursor.HAND

            onMouseClicked = EventHandler {
                // On platforms without Desktop support, or without the BROWSE action, desktop is
                // null or the check fails and the click does nothing.
                val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
                if (desktop?.isSupported(Desktop.Action.BROWSE) == true) {
                    desktop.browse(URI("https://vendor-home.example"))
                }
            }
        }
    }

    /**
     * Informational dialog shown when an update is available; the texts come from the
     * i18n strings.
     */
    private fun showUpdateDialog() {
        Alert(Alert.AlertType.INFORMATION).apply {
            // scene is null while the menu is not attached to a window; the dialog then opens
            // without an owner instead of failing.
            initOwner(scene?.window)
            title = shellString("menu.updateAvailable.dialogTitle")
            // A null header removes the header region, so only the title and the content text
            // show.
            headerText = null
            contentText = shellString("menu.updateAvailable.dialogContent")
            buttonTypes.setAll(ButtonType.OK)
            // showAndWait blocks until OK is pressed; it is reached only from a mouse handler,
            // which runs on the JavaFX application thread.
            applyLotStyle()
        }.showAndWait()
    }

    override fun computePrefWidth(height: Double): Double {
        // The list includes hidden entries, so the width does not jump when sections expand; for
        // example, entries preferring 120 and 180 give 200, and if the default computation returns
        // 150 the result is 200.
        val potentialMax = (itemsPane.children.map { it.prefWidth(-1.0) }.maxOrNull() ?: 0.0) + 20
        return max(potentialMax, super.computePrefWidth(height))
    }

    /**
     * A collapsible section header. The chevron label toggles [expanded]. Hidden via
     * [licenseState] (hidemode 3) for users without a matching license.
     */
    private fun MigPane.addSectionHeader(
        i18nKey: String,
        expanded: BooleanProperty,
        licenseState: StateFlow<Boolean>,
    ) {
        // The starting rotation matches the starting flag: 90 degrees turns the right chevron
        // downward for an expanded section, 0 leaves it pointing right.
        val chevron = FontIcon(FontAwesomeSolid.CHEVRON_RIGHT).apply {
            iconSize = 10
            rotate = if (expanded.value) 90.0 else 0.0
        }
        addLabel(constraints = "growx, hidemode 3, wrap") {
            i18nText(i18nKey)
            graphic = chevron
            contentDisplay = ContentDisplay.LEFT
            graphicTextGap = 8.0
            styleClass += "menu-section"
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            cursor = Cursor.HAND
            visibleProperty().bindFlow(licenseState)
            // The click only flips the shared flag; the chevron animation below and the visibility
            // bindings of every entry in the section react to that change.
            onMouseClicked = EventHandler { expanded.value = !expanded.value }
            // The transition sets only toAngle, so it starts from the chevron's current rotation;
            // a second click during the 150 ms turn reverses from wherever the chevron is.
            expanded.addListener { _, _, isExpanded ->
                RotateTransition(Duration.millis(150.0), chevron).apply {
                    toAngle = if (isExpanded) 90.0 else 0.0
                }.play()
            }
        }
    }

    /**
     * A menu item inside a section. Visible only when the parent section is expanded AND
     * the user has a license for the feature.
     */
    private fun MigPane.addSectionItem(
        item: MenuItemEnum,
        i18nKey: String,
        expanded: BooleanProperty,
        licenseState: StateFlow<Boolean>,
        paneFactory: () -> javafx.scene.Node,
    ) {
        addLabel(constraints = "growx, hidemode 3, wrap") {
            i18nText(i18nKey)
            styleClass += "menu-item"
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            cursor = Cursor.HAND

            // paneFactory runs on every click, so selecting the same entry twice fires two events
            // with two separate view instances.
            onMouseClicked = EventHandler {
                state.select(item)
                EventManager.fireEvent(SelectMenuItemEvent(item, paneFactory()))
            }

            // false is the starting value, so the entry stays hidden until the license flow
            // delivers its value.
            val hasLicense = licenseState.toObservableValue(false)
            // Visible only when both are true: an expanded section with an unlicensed entry keeps
            // it hidden, and a collapsed section hides even licensed entries.
            visibleProperty().bind(expanded.and(hasLicense))

            // The label is handed to state together with its item, the same item later passed to
            // state.select when this label is clicked.
            state.register(item, this)
        }
    }

    /**
     * Cancelling the SupervisorJob-based scope stops every coroutine still running in it; a
     * cancelled scope cannot start new ones, so the view is not meant for reuse after dispose.
     */
    override fun dispose() = cancel()
}
