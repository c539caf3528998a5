/*
 * A JavaFX scroll pane that lets the user enter connection settings and a backtest DSL script,
 * start, resume or stop a run through an OptionOmegaController, and browse the results in a table.
 * The controller owns a MutableStateFlow of OptionOmegaState that the view reads. Each widget
 * binds to a projection of that state made with toProperty, and edits flow back through the
 * controller's setters, so the state flow stays the single source of truth. The results list is
 * copied into an observable list by a coroutine that switches to the FX thread. The controller is
 * handed this view's Job, and dispose cancels the scope.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.trading.optionomega.driver.Browser
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addHyperlink
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addPasswordField
import com.weldenor.trading.lot.app.javafx.dsl.addTextArea
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.addTitledPane
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.Form
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.javafx.dsl.splitPane
import com.weldenor.trading.lot.app.javafx.dsl.tableView
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.tool.openClasspathResource
import com.weldenor.trading.lot.util.coroutine.fx
import com.weldenor.trading.lot.util.coroutine.toProperty

import java.io.File

import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.geometry.Orientation
import javafx.scene.control.ScrollPane
import javafx.scene.control.TableCell
import javafx.scene.control.TableView
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.text.Font
import javafx.stage.FileChooser
import javafx.util.Callback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The view is its own coroutine scope on Dispatchers.Default, so anything that touches nodes must
 * go through fx. The SupervisorJob keeps one failed child coroutine from cancelling the other
 * collectors.
 */
class OptionOmegaView : ScrollPane(), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()),
    CloseableView {
    /**
     * This is the controller's flow itself, not a copy, so reads of state.value in exportCsv and
     * in the initial control values see the controller's latest snapshot.
     */
    private val state: MutableStateFlow<OptionOmegaState>

    /**
     * The Job lookup cannot be null because the scope was built with a SupervisorJob. The
     * controller is initialised with its declaration, before init runs, so it exists by the time
     * state is read.
     */
    private val ctrl: OptionOmegaController = OptionOmegaController(coroutineContext[Job]!!)

    init {
        // This assignment must come before every state.map below, because they all dereference
        // state.
        state = ctrl.state

        // --- Flow properties (lifecycle-managed, auto-cancelled on dispose) ---
        val running = toProperty(state.map { it.running }.distinctUntilChanged())
        // Both running and error are created once and reused by several bindings, so each field
        // gets one collector instead of one per binding.
        val error = toProperty(state.map { it.error }.distinctUntilChanged())

        // --- Table data, mirrored from the state's results ---
        val results = FXCollections.observableArrayList<BacktestResultRow>()

        // distinctUntilChanged means a state emission that changes only statusText or progressText
        // does not call setAll, which would reset the table's rows and selection. The list backs a
        // TableView, so it is changed only inside fx.
        launch {
            state
                .map { it.results }
                .distinctUntilChanged()
                .collect { tableResults ->
                    fx { results.setAll(tableResults) }
                }
        }

        // --- Layout ---
        this.content = splitPane {
            orientation = Orientation.VERTICAL
            setDividerPositions(0.5)
            // These settings apply to the enclosing ScrollPane, not the split pane. With both fit
            // flags set and no horizontal bar, the split pane stretches to fill the viewport.
            this@OptionOmegaView.isFitToWidth = true
            this@OptionOmegaView.isFitToHeight = true
            this@OptionOmegaView.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER

            // Connection, DSL editor and controls
            items += migPane("fill, ins 10, gapy 6", "[grow]") {
                // Verbindung
                addTitledPane("Verbindung", true, "growx, wrap") {
                    migPane("ins 8, wrap 2", "[][grow]") {
                        addLabel("Username", "right")
                        addTextField(migConstraints = "growx, wrap") {
                            promptText = "E-Mail"
                            // The callback passed to toProperty sends user edits to the
                            // controller. The controller's next state emission then flows back
                            // through the mapped flow, which closes the round trip.
                            textProperty().bindBidirectional(toProperty(state.map { it.username }) { ctrl.setUsername(it) })
                        }

                        addLabel("Password", "right")
                        addPasswordField(Form(), "growx, wrap") {
                            promptText = "Passwort"
                            textProperty().bindBidirectional(toProperty(state.map { it.password }) { ctrl.setPassword(it) })
                        }

                        addLabel("Browser", "right")
                        addMigPane("ins 0", "[][]push[]", migConstraints = "growx, wrap") {
                            // Browser.entries lists the enum constants in declaration order, and
                            // that order becomes the order of the combo box items.
                            val browsers = FXCollections.observableArrayList(*Browser.entries.toTypedArray())
                            addComboBox(browsers) {
                                // The write-back asserts a non-null value, so clearing the combo
                                // box to null would throw inside the callback.
                                val modelProp = toProperty(state.map { it.browser }) { ctrl.setBrowser(it!!) }
                                valueProperty().bindBidirectional(modelProp)
                                // After binding, the selection is set from the current state
                                // snapshot.
                                value = state.value.browser
                            }
                            addCheckBox("Headless", migConstraints = "gapleft 10") {
                                val headlessProp = toProperty(state.map { it.headless }) { ctrl.setHeadless(it) }
                                selectedProperty().bindBidirectional(headlessProp)
                                isSelected = state.value.headless
                            }
                        }
                    }
                }

                // DSL editor
                addTextArea(text = DEFAULT_DSL_TEMPLATE, migConstraints = "grow, push, wrap") {
                    font = Font.font("monospace", 12.0)
                    isWrapText = false
                    // bindBidirectional copies the bound property's value into the text area, so
                    // the DEFAULT_DSL_TEMPLATE passed above can be replaced by the state's dslText
                    // as soon as binding happens.
                    textProperty().bindBidirectional(
                        toProperty(state.map { it.dslText }.distinctUntilChanged()) { ctrl.setDslText(it) }
                    )
                }

                // Error message (hidden when empty)
                addLabel(migConstraints = "growx, wrap") {
                    style = "-fx-text-fill: -color-danger-fg; -fx-font-size: 0.9em;"
                    isWrapText = true
                    textProperty().bind(error)
                    // The label shows only while the error string is non-empty. An empty error
                    // hides it without unbinding anything.
                    visibleProperty().bind(error.isNotEmpty())
                }

                // Button row
                addMigPane("ins 4 0", "[][]push[][][][]", migConstraints = "growx, wrap") {
                    addHyperlink("Dokumentation", "gapright 15") {
                        onAction = EventHandler { openDslDocumentation() }
                    }
                    addLabel(migConstraints = "gapright 10") {
                        style = "-fx-font-weight: bold;"
                        textProperty().bind(
                            toProperty(state.map { it.statusText }.distinctUntilChanged())
                        )
                    }
                    // In MigLayout, hidemode 3 makes an invisible component take no space, so the
                    // row closes up when progressText is empty.
                    addLabel(migConstraints = "gapright 10, hidemode 3") {
                        style = "-fx-text-fill: -color-fg-muted; -fx-font-size: 0.9em;"
                        textProperty().bind(
                            toProperty(state.map { it.progressText }.distinctUntilChanged())
                        )
                        visibleProperty().bind(
                            toProperty(state.map { it.progressText.isNotEmpty() }.distinctUntilChanged())
                        )
                    }
                    addButton("Start Backtest") {
                        styleClass += "accent"
                        // The button is disabled when a run is active or canStart is false. For
                        // example, running=false with canStart=true enables it, and running=true
                        // with canStart=true disables it.
                        disableProperty().bind(
                            running.or(
                                toProperty(state.map { it.canStart }.distinctUntilChanged())
                                    .not()
                            )
                        )
                        onAction = EventHandler { ctrl.startBacktest() }
                    }
                    // Resume depends only on hasResumable and not on running, so it can stay
                    // enabled while a run is active.
                    addButton("Resume") {
                        val hasResumableProp = toProperty(state.map { it.hasResumable }.distinctUntilChanged())
                        disableProperty().bind(hasResumableProp.not())
                        onAction = EventHandler { ctrl.resumeBacktest() }
                    }
                    addButton("Stop") {
                        styleClass += "danger"
                        disableProperty().bind(running.not())
                        onAction = EventHandler { ctrl.stopBacktest() }
                    }
                }
            }

            // Results table
            items += tableView(results) {
                columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS

                addColumn("") {
                    // Each row's screenshot file is wrapped in a fresh property, so the column
                    // reads the row value once when the cell is shown.
                    cellValueFactory = Callback { SimpleObjectProperty(it.value.screenshotFile) }
                    // Screenshot thumbnail
                    cellFactory = Callback {
                        object : TableCell<BacktestResultRow, File?>() {
                            /**
                             * Cells are reused while scrolling, so text and graphic are reset on
                             * every update. Otherwise an empty row could keep the thumbnail of a
                             * row it showed earlier.
                             */
                            override fun updateItem(item: File?, empty: Boolean) {
                                super.updateItem(item, empty)
                                text = null
                                // The five-argument Image constructor asks for width 80, height 0,
                                // preserveRatio true and smooth true. The image is scaled to 80 px
                                // wide with a height that keeps its aspect ratio, which fits
                                // inside the fixed 90 px column.
                                graphic = if (empty || item == null) null
                                else ImageView(Image(item.toURI().toString(), 80.0, 0.0, true, true))
                            }
                        }
                    }
                    // Setting the preferred, maximum and minimum widths to the same value pins the
                    // column, so the constrained resize policy spreads extra space over the other
                    // columns only.
                    prefWidth = 90.0
                    maxWidth = 90.0
                    minWidth = 90.0
                }

                addColumn("Status") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.status.displayName) }
                    cellFactory = Callback {
                        object : TableCell<BacktestResultRow, String>() {
                            override fun updateItem(item: String?, empty: Boolean) {
                                super.updateItem(item, empty)
                                // Empty cells are cleared explicitly because a reused cell would
                                // otherwise keep its previous status text.
                                text = if (empty) null else item
                            }
                        }
                    }
                    prefWidth = 80.0
                }
                addColumn("Name") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.name) }
                    prefWidth = 250.0
                }
                addColumn("Ticker") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.ticker) }
                }
                addColumn("Strategy") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.strategy) }
                    prefWidth = 180.0
                }
                addColumn("Entry") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.entry) }
                }
                addColumn("CAGR") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.cagr) }
                }
                addColumn("MAR") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.mar) }
                }
                addColumn("MaxDD%") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.maxDrawdownPercent) }
                }
                addColumn("Win%") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.winRate) }
                }
                addColumn("Trades") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.totalTrades) }
                }
                addColumn("P&L") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.totalPnl) }
                }
                addColumn("Sharpe") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.sharpeRatio) }
                }
                addColumn("Sortino") {
                    cellValueFactory = Callback { SimpleStringProperty(it.value.sortinoRatio) }
                }

                setContextMenu {
                    addMenuItem("Export as CSV") {
                        onAction = EventHandler { exportCsv() }
                    }
                }
            }
        }
    }

    /**
     * The export runs on the FX thread from the context menu and writes synchronously. It writes
     * state.value.results rather than the table's list, so it can include results that the fx
     * update has not yet copied into the table.
     */
    private fun exportCsv() {
        val chooser = FileChooser().apply {
            title = "CSV exportieren"
            extensionFilters += FileChooser.ExtensionFilter("CSV", "*.csv")
            initialFileName = "oo-backtest-results.csv"
        }
        // A cancelled dialog returns null, and the method returns without writing. If the view is
        // not in a scene, the owner window is null and the dialog has no owner.
        val file = chooser.showSaveDialog(scene?.window) ?: return
        val rows = state.value.results
        // use closes the writer even if a row throws. Kotlin's bufferedWriter writes UTF-8 and
        // replaces any existing file. The header comes first, then one line per row in list order.
        // An empty result list produces a file with only the header.
        file.bufferedWriter().use { w ->
            w.appendLine(BacktestResultRow.csvHeader())
            rows.forEach { w.appendLine(it.toCsvLine()) }
        }
    }

    private fun openDslDocumentation() {
        // The path is resolved from the classpath root, so the HTML file must be packaged under
        // that exact resource path.
        openClasspathResource("/com/weldenor/trading/lot/app/doc/optionomega-dsl.html")
    }

    /**
     * Cancelling the scope stops the results mirror and every toProperty collector. Because the
     * controller was given this scope's Job, any of its work tied to that Job is cancelled too.
     */
    override fun dispose() {
        cancel()
    }
}
