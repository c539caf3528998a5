/*
 * Presents a modal contract search. The user types a key, the catalog is queried in a coroutine,
 * and matching underlyings fill one shared observable list. An "all" table shows that list, and
 * optional index, stock and future tables show filtered views of the same list. Selecting a row in
 * any table, or switching to a tab, writes the selected contract into resultProperty, and Enter, a
 * double click or the select button hides the window. The companion's Stage.searchUnderlying
 * builds the dialog, blocks in showAndWait, then cancels the dialog's coroutines and returns
 * whatever resultProperty holds.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addCheckBox
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addTabPane
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.javafx.dsl.tableView
import com.weldenor.trading.lot.app.view.symbol.AbstractDialog
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.Tab
import javafx.scene.control.TabPane
import javafx.scene.control.TableView
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import javafx.stage.Modality
import javafx.stage.Stage

import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from Stage.searchUnderlying. The three
 * include flags decide which filtered tabs exist and are also passed to the catalog search, while
 * resultClass further drops hits that are not instances of T.
 */
class SearchContractDialog<T : Underlying> private constructor(
    private val resultClass: KClass<T>,
    private val includeIndex: Boolean = true,
    private val includeStock: Boolean = true,
    private val includeFuture: Boolean = true,
    private val catalog: IContractCatalog = ContractManager
) : AbstractDialog() {

    /**
     * Holds the contract of the current row in the active tab, or null; the select button is
     * enabled only while it is non-null, and the caller reads it after the window closes.
     */
    val resultProperty = SimpleObjectProperty<Underlying>()

    /**
     * Bound two ways to the "only with options" check box and read only when search results
     * arrive, so toggling it affects the next search, not the rows already shown.
     */
    private val searchWithOptions = SimpleBooleanProperty(false)
    /**
     * The running catalog search, kept so a new search can cancel it and the text field's handler
     * can wait for it.
     */
    private var searchJob: Job? = null
    private val searchKeyProperty = SimpleStringProperty("")
    private val searchedProperty = SimpleBooleanProperty(false)
    /**
     * Single source list behind every table; the type tabs wrap it in FilteredList, so adding or
     * clearing here updates all tabs and their count badges at once.
     */
    private val searchResult = FXCollections.observableList(ArrayList<UnderlyingUI>())
    private val searchingProperty = SimpleBooleanProperty(false)
    /**
     * Fraction from 0.0 to 1.0 of the returned contracts processed so far, bound to the progress
     * bar.
     */
    private val searchProgressProperty = SimpleDoubleProperty(0.0)
    private val searchCountProperty = SimpleIntegerProperty(0)
    private val searchTotalProperty = SimpleIntegerProperty(0)

    private lateinit var tabPane: TabPane

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/dialog.css"
        styleClass += "dialog"

        center = migPane("fill, ins 16") {
            addMigPane("fillx, ins 0", null, null, "growx, pushx, wrap") {
                addTextField(null, null, "growx, pushx") {
                    textProperty().bindBidirectional(searchKeyProperty)
                    setOnAction {
                        // Enter in an empty field does nothing, matching the search button, which
                        // is disabled while the key is empty.
                        if (searchKeyProperty.value.isNotEmpty()) {
                            search(searchKeyProperty.value)
                            // Once the search is done, move the focus to the results
                            launch {
                                // search has already stored the new job synchronously, so this
                                // waits for that search before focusing the content of whichever
                                // tab is selected, on the FX thread.
                                searchJob?.join()
                                fx { tabPane.selectionModel.selectedItem?.content?.requestFocus() }
                            }
                        }
                    }
                }
                addCheckBox(commonString("searchContract.onlyWithOptions.check"), null, null) {
                    selectedProperty().bindBidirectional(searchWithOptions)
                }
                addButton(commonString("searchContract.search.button"), null, "wrap") {
                    styleClass += "btn-ghost"
                    setOnAction {
                        val searchKey = searchKeyProperty.value
                        search(searchKey)
                    }
                    disableProperty().bind(Bindings.createBooleanBinding(
                        { searchKeyProperty.value.isEmpty() },
                        searchKeyProperty
                    ))
                }
                // Shown only while searchingProperty is true; hidemode 3 lets the layout drop its
                // space when hidden.
                add(ProgressBar().apply {
                    progressProperty().bind(searchProgressProperty)
                    prefHeight = 10.0
                    maxHeight = 10.0
                    visibleProperty().bind(searchingProperty)
                }, "growx, hidemode 3, pushx")
            }

            tabPane = addTabPane("grow, push, wrap") {
                // The "all" tab lists every result of the requested class regardless of type and
                // is always present.
                tabs += SearchSymbolTab(commonString("searchContract.tabAll.tab"), searchResult).apply {
                    content = tableView(searchResult) {
                        columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                        addColumn(commonString("searchContract.ticker.column"), { it.value.tickerProperty })
                        addColumn(commonString("searchContract.description.column"), { it.value.descriptionProperty })
                        addColumn(commonString("searchContract.type.column"), { it.value.typeProperty })
                        addColumn(commonString("searchContract.currency.column"), { it.value.currencyProperty })
                        addColumn(commonString("searchContract.symbol.column"), { it.value.symbolProperty })
                        // Each table pushes its own selection into resultProperty, so the last
                        // table whose selection changed wins; a cleared selection sets it to null.
                        selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, value ->
                            resultProperty.value = value?.contract
                        })
                        setOnKeyPressed { if (it.code == KeyCode.ENTER && resultProperty.value != null) closeDialog() }
                        setOnMouseClicked { if (it.clickCount == 2 && resultProperty.value != null) closeDialog() }
                        // Kept on the tab so the tab-switch listener below can read this table's
                        // selection later; the field is lateinit, so it must be assigned before
                        // that listener reads it.
                        selectedItemProperty = selectionModel.selectedItemProperty()
                    }
                }
                if (includeIndex) {
                    // The predicate is fixed at creation; rows appear here only when searchResult
                    // gains an Index contract.
                    val searchResultFiltered = FilteredList(searchResult) { it.contract is Index }
                    tabs += SearchSymbolTab(commonString("searchContract.tabIndex.tab"), searchResultFiltered).apply {
                        content = tableView(searchResultFiltered) {
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            addColumn(commonString("searchContract.ticker.column"), { it.value.tickerProperty })
                            addColumn(commonString("searchContract.description.column"), { it.value.descriptionProperty })
                            addColumn(commonString("searchContract.type.column"), { it.value.typeProperty })
                            addColumn(commonString("searchContract.currency.column"), { it.value.currencyProperty })
                            addColumn(commonString("searchContract.symbol.column"), { it.value.symbolProperty })
                            selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, value ->
                                resultProperty.value = value?.contract
                            })
                            setOnKeyPressed { if (it.code == KeyCode.ENTER && resultProperty.value != null) closeDialog() }
                            setOnMouseClicked { if (it.clickCount == 2 && resultProperty.value != null) closeDialog() }
                            selectedItemProperty = selectionModel.selectedItemProperty()
                        }
                    }
                }
                if (includeStock) {
                    val searchResultFiltered = FilteredList(searchResult) { it.contract is Stock }
                    tabs += SearchSymbolTab(commonString("searchContract.tabStocks.tab"), searchResultFiltered).apply {
                        content = tableView(searchResultFiltered) {
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            addColumn(commonString("searchContract.ticker.column"), { it.value.tickerProperty })
                            addColumn(commonString("searchContract.description.column"), { it.value.descriptionProperty })
                            addColumn(commonString("searchContract.type.column"), { it.value.typeProperty })
                            addColumn(commonString("searchContract.currency.column"), { it.value.currencyProperty })
                            addColumn(commonString("searchContract.symbol.column"), { it.value.symbolProperty })
                            selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, value ->
                                resultProperty.value = value?.contract
                            })
                            setOnKeyPressed { if (it.code == KeyCode.ENTER && resultProperty.value != null) closeDialog() }
                            setOnMouseClicked { if (it.clickCount == 2 && resultProperty.value != null) closeDialog() }
                            selectedItemProperty = selectionModel.selectedItemProperty()
                        }
                    }
                }
                if (includeFuture) {
                    val searchResultFiltered = FilteredList(searchResult) { it.contract is Future }
                    tabs += SearchSymbolTab(commonString("searchContract.tabFutures.tab"), searchResultFiltered).apply {
                        content = tableView(searchResultFiltered) {
                            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                            addColumn(commonString("searchContract.ticker.column"), { it.value.tickerProperty })
                            addColumn(commonString("searchContract.description.column"), { it.value.descriptionProperty })
                            addColumn(commonString("searchContract.type.column"), { it.value.typeProperty })
                            addColumn(commonString("searchContract.currency.column"), { it.value.currencyProperty })
                            addColumn(commonString("searchContract.symbol.column"), { it.value.symbolProperty })
                            selectionModel.selectedItemProperty().addListener(ChangeListener { _, _, value ->
                                resultProperty.value = value?.contract
                            })
                            setOnKeyPressed { if (it.code == KeyCode.ENTER && resultProperty.value != null) closeDialog() }
                            setOnMouseClicked { if (it.clickCount == 2 && resultProperty.value != null) closeDialog() }
                            selectedItemProperty = selectionModel.selectedItemProperty()
                        }
                    }
                }
                // Switching tabs replaces the result with the newly shown tab's selection. For
                // example, a stock selected in the Stocks tab is dropped if the user moves to an
                // Index tab with no selection, leaving resultProperty null and the select button
                // disabled.
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    val selectedTab = newValue as? SearchSymbolTab
                    resultProperty.value = selectedTab?.selectedItemProperty?.value?.contract
                }
            }

            addMigPane("fillx, ins 0", "push[]8[]", null, "growx, pushx") {
                addButton(commonString("searchContract.select.button"), null, null) {
                    styleClass += "btn-primary"
                    setOnAction { closeDialog() }
                    disableProperty().bind(resultProperty.isNull)
                }
                addButton(commonString("searchContract.cancel.button"), null, null) {
                    styleClass += "btn-ghost"
                    setOnAction {
                        // Clearing before hiding makes searchUnderlying return null for a cancel,
                        // even if a row was selected.
                        resultProperty.value = null
                        closeDialog()
                    }
                }
            }
        }

        refreshTabs()
    }

    private fun dispose() {
        // Cancels the coroutines launched by this dialog, such as a search still in progress;
        // searchUnderlying calls it after the window closes.
        cancel()
    }

    private fun closeDialog() {
        // Only hides the window; showAndWait in searchUnderlying then returns and reads
        // resultProperty.
        scene.window.hide()
    }

    private fun search(searchKey: String) {
        // Stops an earlier search before the list is cleared, so the tables start empty for this
        // key.
        searchJob?.cancel()
        searchResult.clear()
        searchCountProperty.value = 0
        searchTotalProperty.value = 0
        searchProgressProperty.value = 0.0
        // An empty key resets the counters and the list but launches nothing, leaving
        // searchingProperty unchanged.
        searchedProperty.value = searchKey.isNotEmpty()
        if (searchedProperty.value) {
            searchingProperty.value = true
            searchJob = launch {
                try {
                    // The catalog returns ranked hits; "only with options" keeps the hits that have options.
                    val contracts = catalog.searchUnderlyings(searchKey, includeStock, includeIndex, includeFuture).results.toList()
                        .filter { !searchWithOptions.value || it.hasOptions }.map { it.underlying }
                    // The list backs the tables, so rows and progress change on the FX thread only.
                    fx {
                    // The total counts every contract returned after the options filter, including
                    // ones later skipped by the resultClass check.
                    searchTotalProperty.value = contracts.size
                    contracts.forEachIndexed { index, contract ->
                        if (resultClass.isInstance(contract)) {
                            searchResult += UnderlyingUI(contract)
                        }
                        searchCountProperty.value = index + 1
                        // Progress follows the loop position rather than the rows added. With 4
                        // contracts, the second sets the count to 2 and progress to 2/4 = 0.5,
                        // whether or not it was added.
                        searchProgressProperty.value = (index + 1).toDouble() / contracts.size
                    }
                    }
                } finally {
                    // Runs on completion, failure or cancellation, so the progress bar is hidden
                    // in every case.
                    fx { searchingProperty.value = false }
                }
            }
        }
    }

    private fun refreshTabs() {

    }

    /**
     * A non-closable tab whose header shows the title and a badge with the size of the list it was
     * given, so a filtered tab counts only its own type.
     */
    private class SearchSymbolTab(
        title: String,
        value: ObservableList<UnderlyingUI>
    ) : Tab() {

        /**
         * Observable selection of this tab's table, assigned in the table builder.
         */
        lateinit var selectedItemProperty: ObservableValue<UnderlyingUI>

        init {
            isClosable = false
            graphic = HBox(6.0).apply {
                alignment = Pos.CENTER_LEFT
                children += Label(title)
                children += Label().apply {
                    textProperty().bind(Bindings.size(value).asString())
                    styleClass += "tab-badge"
                    visibleProperty().bind(Bindings.size(value).greaterThan(0))
                    // Binding managed to visible removes the badge from the HBox layout when the
                    // list is empty, instead of leaving a gap.
                    managedProperty().bind(visibleProperty())
                }
            }
        }
    }

    /**
     * Row model wrapping one contract; each instance owns its own coroutine scope, used to load
     * the description without blocking table creation.
     */
    private data class UnderlyingUI(val contract: Underlying) : CoroutineScope by CoroutineScope(Job()) {
        val tickerProperty = SimpleStringProperty(contract.tickerSymbol)

        // Filled in asynchronously once the description is available
        val descriptionProperty = SimpleStringProperty().apply {
            launch {
                // A null long name leaves the description cell empty; the value is set on the FX
                // thread because a table cell observes it.
                contract.getLongName()?.let { fx { value = it } }
            }
        }

        val currencyProperty = SimpleObjectProperty<String>(contract.currency)
        val symbolProperty = SimpleObjectProperty<String>(contract.symbol)
        /**
         * The when has no else branch, so it compiles only while Index, Stock and Future cover
         * every Underlying; the label comes from the common string resources.
         */
        val typeProperty = SimpleObjectProperty<String>(
            when (contract) {
                is Index -> commonString("searchContract.typeIndex.text")
                is Stock -> commonString("searchContract.typeStock.text")
                is Future -> commonString("searchContract.typeFuture.text")
            }
        )
    }

    companion object {
        /**
         * Configures the receiving Stage as a window-modal dialog, shows it and blocks until it is
         * hidden. It then returns the chosen contract as T, or null when nothing was chosen or
         * cancel was pressed. The include flags and catalog are passed unchanged to the dialog.
         */
        fun <T : Underlying> Stage.searchUnderlying(
            resultClass: KClass<T>,
            includeIndex: Boolean = true,
            includeStock: Boolean = true,
            includeFuture: Boolean = true,
            catalog: IContractCatalog = ContractManager
        ): T? {
            title = commonString("searchContract.title")
            isResizable = true
            // initModality must be called before the stage is first shown, hence before
            // showAndWait.
            initModality(Modality.WINDOW_MODAL)

            val dialog = SearchContractDialog(resultClass, includeIndex, includeStock, includeFuture, catalog)
            dialog.initExtendedStage(this, this.title)
            scene = Scene(dialog, 800.0, 600.0)
            showAndWait()
            // Runs only after the window has closed, so a search still running at that point is
            // cancelled here.
            dialog.dispose()

            // Rows are only added for instances of resultClass, so a non-null value here is a T.
            return dialog.resultProperty.value as T?
        }
    }
}
