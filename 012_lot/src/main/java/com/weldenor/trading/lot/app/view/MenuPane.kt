/*
 * Builds a vertical navigation pane with a clickable image at the top, a scrollable list of
 * collapsible sections, a row of icon buttons, a separator and a logo at the bottom. Clicking an
 * entry, the top image, or the settings or tasks button does the same two things in order: it
 * passes a MenuItemEnum to the shared MenuState, then fires a SelectMenuItemEvent through
 * EventManager carrying a newly built view node. Headers, entries and some buttons show or hide by
 * following StateFlow<Boolean> values from LicenseManager, and entries also follow their section's
 * expanded flag. The pane is also a coroutine scope that is handed to the connection and status
 * buttons and is cancelled in dispose.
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
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.app.view.helper.McpStatusButton
import com.weldenor.trading.lot.app.view.helper.RemoteConnectionButton
import com.weldenor.trading.lot.app.view.helper.TwsConnectionButton
import com.weldenor.trading.lot.app.view.mt5.M5TradeView
import com.weldenor.trading.lot.app.view.optionviewer.PositionsView
import com.weldenor.trading.lot.app.view.order.OrdersPane
import com.weldenor.trading.lot.app.view.settings.SettingsContainerPane
import com.weldenor.trading.lot.app.view.strategy.AktienVwapView
import com.weldenor.trading.lot.app.view.strategy.EarningsPane
import com.weldenor.trading.lot.app.view.strategy.EarningsVolaEdgePane
import com.weldenor.trading.lot.app.view.strategy.EquityGrowthSystemView
import com.weldenor.trading.lot.app.view.strategy.FibonacciView
import com.weldenor.trading.lot.app.view.strategy.FourDTEView
import com.weldenor.trading.lot.app.view.strategy.FourtyFiveDTEView
import com.weldenor.trading.lot.app.view.strategy.IWMView
import com.weldenor.trading.lot.app.view.strategy.IncomeTradeView
import com.weldenor.trading.lot.app.view.strategy.MMSView
import com.weldenor.trading.lot.app.view.strategy.MagicMahomesView
import com.weldenor.trading.lot.app.view.strategy.OpeningStockView
import com.weldenor.trading.lot.app.view.strategy.SmartEntryEquitiesView
import com.weldenor.trading.lot.app.view.strategy.SmartEntryOptionsView
import com.weldenor.trading.lot.app.view.strategy.StrategiesView
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEClosingPutView
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEOpeningPut21View
import com.weldenor.trading.lot.app.view.strategy.ZeroDTEOpeningPutIWMView
import com.weldenor.trading.lot.app.view.task.TaskManagerPane
import com.weldenor.trading.lot.app.view.tool.ToolContainerPane
import com.weldenor.trading.lot.app.view.trades.Trades2ReportView
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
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
import javafx.scene.control.ContentDisplay
import javafx.scene.control.ScrollPane
import javafx.util.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import org.kordamp.ikonli.fontawesome6.FontAwesomeSolid
import org.kordamp.ikonli.javafx.FontIcon
import org.tbee.javafx.scene.layout.MigPane

/**
 * The scope combines a SupervisorJob, so one failing child coroutine does not cancel its siblings,
 * with Dispatchers.IO and the catchWithLogging() context element. The MigPane layout "filly, ins
 * 0" fills the height and uses no insets.
 */
class MenuPane : MigPane("filly, ins 0"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()), CloseableView {

    /**
     * This is assigned exactly once in the init block below, after the top image is added, so it
     * sits second in this pane's rows.
     */
    private val itemsPane: MigPane
    /**
     * This is one MenuState per pane. Every click handler calls select on it, and every section
     * entry registers its label with it.
     */
    private val state = MenuState()

    /**
     * The preferred width is the larger of the widest itemsPane child plus 20 and the width the
     * superclass computes. For example, a widest label of 180 and a super width of 150 give 200.
     * An empty itemsPane counts as 0, so the result is at least 20. Children hidden by a collapsed
     * section or a missing license are still in children, so the menu width stays the same when
     * sections collapse.
     */
    override fun computePrefWidth(height: Double): Double {
        return maxOf(
            (itemsPane.children.maxOfOrNull { it.prefWidth(-1.0) } ?: 0.0) + 20,
            super.computePrefWidth(height)
        )
    }

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/menu.css")
        styleClass += "menu"

        // The top image is held to 10% of the pane height. A prefWidth of 0 keeps the image from
        // widening the menu, so its width comes only from growx. Each click builds a new HomeView.
        addResizableImageView(svgImage("/com/weldenor/trading/lot/app/asset/view/menu/testtubes_deprecated.svg"), "hmin 10%, hmax 10%, growx, wrap") {
            prefWidth = 0.0
            cursor = Cursor.HAND
            onMouseClicked = EventHandler {
                state.select(MenuItemEnum.HOME)
                EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.HOME, HomeView()))
            }
        }

        // The single column "[grow, fill]" stretches every header and entry to the full width.
        itemsPane = MigPane("fill, ins 0", "[grow, fill]").apply {
            styleClass += "menu-items"

            // --- ARGON section -------------------------------------------------
            val argonExpanded = SimpleBooleanProperty(true)
            // A header's visibility follows only its section flow, and an entry's visibility
            // follows only its own flow and the expanded flag. So an entry can show even when its
            // header is hidden, provided the expanded flag is true and the entry's own flow is
            // true.
            addSectionHeader("ARGON", argonExpanded, LicenseManager.argonLicensedState())
            // Each factory lambda runs only when the entry is clicked, so a new view instance is
            // built on every click rather than once at startup.
            addSectionItem(MenuItemEnum.ARGON_ZERO_DTE_OPENING_PUT, "0DTE Opening Put", argonExpanded, LicenseManager.argon0DTEOpeningPutLicensedState()) { ZeroDTEOpeningPut21View() }
            addSectionItem(MenuItemEnum.ARGON_ZERO_DTE_OPENING_PUT_IWM, "0DTE Opening Put IWM", argonExpanded, LicenseManager.argon0DTEOpeningPutIWMLicensedState()) { ZeroDTEOpeningPutIWMView() }
            addSectionItem(MenuItemEnum.ARGON_ZERO_DTE_CLOSING_PUT, "0DTE Closing Put", argonExpanded, LicenseManager.argon0DTEClosingPutLicensedState()) { ZeroDTEClosingPutView() }
            addSectionItem(MenuItemEnum.ARGON_FOUR_DTE_WEEKLY, "4DTE Weekly Trade", argonExpanded, LicenseManager.argon4DTEWeeklyLicensedState()) { FourDTEView() }
            addSectionItem(MenuItemEnum.ARGON_FOURTYFIVE_DTE_STRANGLE, "45DTE Strangle Swingtrade", argonExpanded, LicenseManager.argon45DTEStrangleLicensedState()) { FourtyFiveDTEView() }
            addSectionItem(MenuItemEnum.ARGON_INCOME_TRADE, "Einkommenstrade", argonExpanded, LicenseManager.argonIncomeTradeLicensedState()) { IncomeTradeView() }
            addSectionItem(MenuItemEnum.ARGON_FIBONACCI, "Fibonacci", argonExpanded, LicenseManager.argonFibonacciLicensedState()) { FibonacciView() }
            addSectionItem(MenuItemEnum.ARGON_SMART_ENTRY_OPTIONS, "Smart Entry Options", argonExpanded, LicenseManager.argonSmartEntryLicensedState()) { SmartEntryOptionsView() }
            addSectionItem(MenuItemEnum.ARGON_MMS, "MMS", argonExpanded, LicenseManager.argonVannaLicensedState()) { MMSView() }

            // --- CARBON section ------------------------------------------------
            val carbonExpanded = SimpleBooleanProperty(false)
            addSectionHeader("CARBON", carbonExpanded, LicenseManager.carbonLicensedState())
            // These four CARBON entries share one license flow, so they always appear or disappear
            // together.
            addSectionItem(MenuItemEnum.CARBON_ZUORDNUNG, "Zuordnung", carbonExpanded, LicenseManager.carbonControllingLicensedState()) { AssignmentView() }
            addSectionItem(MenuItemEnum.CARBON_TRADES_REPORT, "Trades & Auswertung", carbonExpanded, LicenseManager.carbonControllingLicensedState()) { Trades2ReportView() }
            addSectionItem(MenuItemEnum.CARBON_STRATEGIES, "Strategien", carbonExpanded, LicenseManager.carbonControllingLicensedState()) { StrategiesView() }
            addSectionItem(MenuItemEnum.CARBON_ACCOUNTS, "Konten", carbonExpanded, LicenseManager.carbonControllingLicensedState()) { AccountsView() }
            addSectionItem(MenuItemEnum.CARBON_POSITIONS, "Positionen", carbonExpanded, LicenseManager.carbonPositionViewLicensedState()) { PositionsView() }

            // --- TITAN section -------------------------------------------------
            val titanExpanded = SimpleBooleanProperty(false)
            addSectionHeader("TITAN", titanExpanded, LicenseManager.titanLicensedState())
            addSectionItem(MenuItemEnum.TITAN, "Equity Growth System", titanExpanded, LicenseManager.titanEgsLicensedStateState()) { EquityGrowthSystemView() }
            addSectionItem(MenuItemEnum.TITAN_SMART_ENTRY_EQUITY, "Smart Entry Equity", titanExpanded, LicenseManager.titanSmartEntryLicensedState()) { SmartEntryEquitiesView() }
            addSectionItem(MenuItemEnum.TITAN_OPENING_STOCK, "Opening Stock", titanExpanded, LicenseManager.argonOpeningStockLicensedState()) { OpeningStockView() }

            // --- Sandbox section -----------------------------------------------
            val devExpanded = SimpleBooleanProperty(false)
            // The Sandbox header uses the devSection flow, while most of its entries use
            // featureDevState or other feature flows.
            addSectionHeader("Sandbox", devExpanded, LicenseManager.devSection())
            addSectionItem(MenuItemEnum.SANDBOX_AKTIEN_VWAP, "Aktien VWAP", devExpanded, LicenseManager.productAvwapState()) { AktienVwapView() }
            addSectionItem(MenuItemEnum.SANDBOX_MT5, "MT5", devExpanded, LicenseManager.featureMt5Signal()) { M5TradeView() }
            addSectionItem(MenuItemEnum.SANDBOX_IWM, "IWM", devExpanded, LicenseManager.featureDevState()) { IWMView() }
            addSectionItem(MenuItemEnum.SANDBOX_MAGIC_MAHOMES, "Magic Mahomes", devExpanded, LicenseManager.featureDevState()) { MagicMahomesView() }
            addSectionItem(MenuItemEnum.SANDBOX_PRE_EARNINGS, "Pre Earnings", devExpanded, LicenseManager.featureDevState()) { EarningsPane() }
            addSectionItem(MenuItemEnum.SANDBOX_ORDERS, "Orders", devExpanded, LicenseManager.featureDevState()) { OrdersPane() }
            addSectionItem(MenuItemEnum.SANDBOX_EARNINGS_VOLA_EDGE, "Earnings Vola Edge", devExpanded, LicenseManager.featureDevState()) { EarningsVolaEdgePane() }
            addSectionItem(MenuItemEnum.SANDBOX_TOOLS, "Tools", devExpanded, LicenseManager.featureDevState()) { ToolContainerPane() }
        }

        // isFitToWidth stretches itemsPane to the viewport width, and the horizontal bar is never
        // shown. "hmin 0" lets the scroll pane shrink below its content height, so the vertical
        // bar appears instead of the rows below being pushed out of view.
        addScrollPane("grow, push, hmin 0, wrap") {
            styleClass += "shell-scroll"
            isFitToWidth = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
            vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED
            content = itemsPane
        }

        addMigPane("ins 0", constraint = "align right, wrap") {
            // Each of the three status buttons gets this pane as its constructor argument, which
            // is the same scope that dispose cancels.
            val twsConnectionButton = TwsConnectionButton(this@MenuPane)
            add(twsConnectionButton, "gap right 0")
            val remoteConnectionButton = RemoteConnectionButton(this@MenuPane)
            // "hidemode 3" makes an invisible component take no space, so hidden buttons leave no
            // gap in the row.
            add(remoteConnectionButton, "gap right 0, hidemode 3")
            val mcpStatusButton = McpStatusButton(this@MenuPane)
            add(mcpStatusButton, "gap right 0, hidemode 3")
            // streaming-mode toggle — masks account values
            addButton("", graphic = FontIcon(FontAwesomeSolid.EYE), constraint = "gap right 0, hidemode 3") {
                styleClass += "icon-item"
                // The button is shown only while the streaming-mode feature flow emits true.
                visibleProperty() bindFlow LicenseManager.featureStreamingModeState()
                // The icon is rebuilt on every PreConfiguration.state emission: EYE_SLASH when
                // streamingMode is true, and EYE otherwise.
                graphicProperty().bindFlow(PreConfiguration.state) {
                    FontIcon(if (it.streamingMode) FontAwesomeSolid.EYE_SLASH else FontAwesomeSolid.EYE)
                }
                tooltipProperty().bindFlow(PreConfiguration.state) {
                    tooltip {
                        text = if (it.streamingMode) "Streaming-Modus aktiv — Kontowerte maskiert"
                        else "Streaming-Modus: Kontowerte maskieren"
                    }
                }
                // The handler keeps no local flag. It saves the inverted streamingMode, and the
                // icon and tooltip change only through the two bindings above.
                onAction = EventHandler {
                    PreConfiguration.save { it.copy(streamingMode = !it.streamingMode) }
                }
            }
            // The settings button has no visibility binding, so it is shown regardless of license
            // flows. Each click builds a new SettingsContainerPane.
            addButton("", graphic = FontIcon(FontAwesomeSolid.COG), constraint = "gap right 0") {
                styleClass += "icon-item"
                tooltip = tooltip {
                    text = "Einstellungen"
                }
                onAction = EventHandler {
                    state.select(MenuItemEnum.SETTINGS)
                    EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.SETTINGS, SettingsContainerPane()))
                }
            }
            addButton("", graphic = FontIcon(FontAwesomeSolid.TASKS), constraint = "hidemode 3") {
                styleClass += "icon-item"
                tooltip = tooltip {
                    text = "Tasks"
                }
                // The tasks button is gated by featureTaskManager, and its "hidemode 3" removes
                // its space when hidden.
                visibleProperty() bindFlow LicenseManager.featureTaskManager()
                onAction = EventHandler {
                    state.select(MenuItemEnum.TASKS)
                    EventManager.fireEvent(SelectMenuItemEvent(MenuItemEnum.TASKS, TaskManagerPane()))
                }
            }
        }
        addSeparator("growx, pushx, wrap") {
            styleClass += "shell-divider"
        }
        // The logo is held to 5% of the pane height, and prefWidth is 0 for the same reason as the
        // top image.
        addResizableImageView(svgImage("/com/weldenor/trading/lot/app/asset/view/menu/logo.svg"), "hmin 5%, hmax 5%, growx, wrap") {
            prefWidth = 0.0
            cursor = Cursor.HAND
            // The link opens only when Desktop is supported and offers the BROWSE action.
            // Otherwise the chained null checks end the call and the click does nothing.
            onMouseClicked = EventHandler {
                (if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null)
                    ?.takeIf { it.isSupported(Desktop.Action.BROWSE) }
                    ?.browse(URI("https://vendor-site.example"))
            }
        }
    }

    /**
     * Adds a clickable section header whose chevron points right when collapsed and down when
     * expanded. Clicking toggles the expanded property. That one property drives both the chevron
     * animation here and, through the binding in addSectionItem, the visibility of every entry
     * created with it. For example, clicking a collapsed header sets the property from false to
     * true, the chevron turns from 0 to 90 degrees, and the section's entries whose license flow
     * is true appear.
     */
    private fun MigPane.addSectionHeader(name: String, expanded: BooleanProperty, licenseState: StateFlow<Boolean>) {
        val chevron = FontIcon(FontAwesomeSolid.CHEVRON_RIGHT).apply {
            iconSize = 10
            // The starting angle is set directly from the property without animation, so ARGON
            // opens already pointing down.
            rotate = if (expanded.value) 90.0 else 0.0
        }
        addLabel(name, "growx, hidemode 3, wrap") {
            graphic = chevron
            contentDisplay = ContentDisplay.LEFT
            graphicTextGap = 8.0
            styleClass += "menu-section"
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            cursor = Cursor.HAND
            // The header is hidden, and takes no space because of "hidemode 3", whenever the
            // section license flow emits false.
            visibleProperty() bindFlow licenseState
            onMouseClicked = EventHandler { expanded.value = !expanded.value }
            // The listener is registered once per header and is never removed. Because only
            // toAngle is set, each animation starts from the current rotation, so a second click
            // during the 150 ms turn reverses the chevron from mid-angle.
            expanded.addListener { _, _, isExpanded ->
                RotateTransition(Duration.millis(150.0), chevron).apply {
                    toAngle = if (isExpanded) 90.0 else 0.0
                    play()
                }
            }
        }
    }

    /**
     * Adds one entry label to a section. Its visibility is bound to the section's expanded
     * property and the entry's license flow, and its click handler runs paneFactory anew each
     * time.
     */
    private fun MigPane.addSectionItem(
        item: MenuItemEnum,
        text: String,
        expanded: BooleanProperty,
        licenseState: StateFlow<Boolean>,
        paneFactory: () -> javafx.scene.Node
    ) {
        addLabel(text, "growx, hidemode 3, wrap") {
            styleClass += "menu-item"
            alignment = Pos.CENTER_LEFT
            maxWidth = Double.MAX_VALUE
            cursor = Cursor.HAND
            onMouseClicked = EventHandler {
                // state.select runs before the event is fired, matching the order used by the
                // home, settings and tasks handlers.
                state.select(item)
                EventManager.fireEvent(SelectMenuItemEvent(item, paneFactory()))
            }
            // only show the item if its section is expanded AND the feature is licensed
            visibleProperty().bind(expanded.and(licenseState.toObservableValue(false)))
            // The label is registered with the same MenuState that its click handler later passes
            // the item to.
            state.register(item, this)
        }


    }

    /**
     * Cancelling the scope cancels its SupervisorJob and every coroutine started in it. The
     * property bindings and listeners set up in init are left in place.
     */
    override fun dispose() {
        cancel()
    }
}
