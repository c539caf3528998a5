/*
 * Shows a modal dialog where the user searches the contract catalog for assets that have options
 * (stocks, indexes and futures) and picks one. Each search runs as a coroutine that cancels the
 * one before it. It streams catalog hits into an observable list, wrapping each hit in a row
 * model, and the table shows that list sorted. Futures are folded into one row per future family.
 * Row models load their description, icon and multiplier in the background and publish them
 * through fx. Selecting a row fills resultProperty, which the static opener returns once the
 * window has been hidden.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.OptionFilter
import com.weldenor.trading.common.contract.SearchHit
import com.weldenor.trading.common.contract.SearchResult
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addTextField
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.app.javafx.dsl.migPane
import com.weldenor.trading.lot.app.view.symbol.AbstractDialog
import com.weldenor.trading.lot.common.tool.openURL
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.concurrent.CancellationException
import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleDoubleProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.property.SimpleStringProperty
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Scene
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ProgressBar
import javafx.scene.control.TableCell
import javafx.scene.control.TableView
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.shape.Rectangle
import javafx.stage.Modality
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import mu.KotlinLogging

/**
 * Dialog zur Suche nach Optionable Assets (Aktien, Indizes, Futures).
 *
 * Für Futures wird nur das Futurefamilie angezeigt, nicht der einzelne
 * Verfallstermin. Im UI wird als Type "FUTURES" angezeigt (Plural) um
 * sie von einzelnen Future-Underlyings ("FUTURE") zu unterscheiden.
 */
class SearchOptionableDialog private constructor(
    private val includeStocks: Boolean,
    private val includeIndexes: Boolean,
    private val includeFutures: Boolean,
    private val optionFilter: OptionFilter,
    private val catalog: IContractCatalog = ContractManager,
) : AbstractDialog() {

    /**
     * Holds the logger and the Stage extension that builds, shows and tears down the dialog.
     * Outside code never constructs the dialog directly.
     */
    companion object {
        private val logger = KotlinLogging.logger { }

        /**
         * Open the SearchOptionableDialog
         */
        fun Stage.searchOptionableAsset(
            includeStocks: Boolean = true,
            includeIndexes: Boolean = true,
            includeFutures: Boolean = true,
            optionFilter: OptionFilter,
            catalog: IContractCatalog = ContractManager,
        ): OptionableAsset? {
            // The stage is configured before the dialog is built, so initExtendedStage below
            // receives the title set here.
            title = commonString("searchOptionable.title")
            isResizable = true
            initModality(Modality.APPLICATION_MODAL)

            val dialog = SearchOptionableDialog(
                includeStocks,
                includeIndexes,
                includeFutures,
                optionFilter,
                catalog,
            )
            dialog.initExtendedStage(this, title)

            scene = Scene(dialog, 700.0, 500.0)
            // showAndWait blocks until closeDialog or the window controls hide the stage. Only
            // after that is the selection final.
            showAndWait()
            // This cancels the dialog's coroutine scope, so a search still running when the window
            // closes stops instead of adding rows to a dialog nobody sees.
            dialog.dispose()
            // This is null if the user cancelled or never selected a row. Otherwise it is the
            // asset of the row selected last.
            return dialog.resultProperty.value
        }
    }

    /**
     * The table's selection listener writes this and the Cancel button clears it. The Select
     * button and the Enter and double-click handlers only close the dialog while it is non-null.
     */
    val resultProperty = SimpleObjectProperty<OptionableAsset?>()
    /**
     * search() keeps this handle so that a new search can cancel the previous one before clearing
     * the list.
     */
    private var searchJob: Job? = null

    private val searchKeyProperty = SimpleStringProperty("")
    private val searchResult = FXCollections.observableArrayList<OptionableAssetUI>()
    /**
     * This is the table's view of searchResult, sorted by ticker, then type order, then currency,
     * then uniqueId. For example, an index and a futures family that share the ticker "ES" show
     * the index first (order 0 before 3). The comparator reads plain vals, so the order of a row
     * never changes after insertion.
     */
    private val searchResultSorted = searchResult.sorted(
        compareBy(
            OptionableAssetUI::ticker,
            OptionableAssetUI::typeSortOrder,
            OptionableAssetUI::currency,
            OptionableAssetUI::uniqueId
        )
    )
    /**
     * This is true from the moment a non-empty search starts until its coroutine's finally block.
     * The progress bar's visibility is bound to it.
     */
    private val searchingProperty = SimpleBooleanProperty(false)

    // Progress-Tracking für Suchfortschritt
    private val searchProgressProperty = SimpleDoubleProperty(0.0)
    /**
     * Each row added raises the count by one. The total is the sum of the catalog's expected hit
     * counts, which updateProgress divides by.
     */
    private val searchCountProperty = SimpleIntegerProperty(0)
    private val searchTotalProperty = SimpleIntegerProperty(0)

    init {
        stylesheets.add("/com/weldenor/trading/lot/app/style/view/dialog.css")
        styleClass += "dialog"
        setCenter(migPane("fill, ins 16") {
            // search key
            addMigPane("fillx, ins 0", null, null, "growx, pushx, wrap") {
                addTextField(constraints = "growx, pushx") {
                    promptText = commonString("searchOptionable.searchField.prompt")
                    textProperty().bindBidirectional(searchKeyProperty)
                    setOnAction {
                        // Pressing Enter on an empty field does nothing. The search button is
                        // disabled in the same case, so search() is only reached with text.
                        if (searchKeyProperty.value.isNotEmpty()) search(searchKeyProperty.value)
                    }
                }
                addButton(commonString("searchOptionable.search.button"), constraints = "wrap") {
                    styleClass += "btn-ghost"
                    setOnAction { search(searchKeyProperty.value) }
                    disableProperty().bind(Bindings.createBooleanBinding({ searchKeyProperty.value.isEmpty() }, searchKeyProperty))
                }
                ProgressBar().apply {
                    progressProperty().bind(searchProgressProperty)

                    prefHeight = 10.0
                    maxHeight = 10.0

                    // Together with "hidemode 3" below, the bar takes no layout space while no
                    // search is running.
                    visibleProperty().bind(searchingProperty)
                }.also {
                    add(it, "growx, hidemode 3, pushx")
                }
            }
            // search result list
            addTableView(searchResultSorted, "grow, push, wrap") {
                columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN
                fixedCellSize = 36.0
                // This column has an empty header. It shows each row's iconProperty through
                // IconCell, is fixed at 40 pixels and is excluded from sorting.
                addColumn("", { it.value.iconProperty })
                    .apply {
                        cellFactory = javafx.util.Callback { IconCell() }
                        minWidth = 40.0
                        maxWidth = 40.0
                        isSortable = false
                        isResizable = false
                    }
                addColumn(commonString("searchOptionable.ticker.column"), { it.value.tickerProperty })
                    .apply {
                        minWidth = 80.0
                        maxWidth = 100.0
                    }
                addColumn(commonString("searchOptionable.description.column"), { it.value.descriptionProperty })
                addColumn(commonString("searchOptionable.type.column"), { it.value.typeProperty })
                    .apply {
                        cellFactory = javafx.util.Callback { TypeBadgeCell() }
                        minWidth = 100.0
                        maxWidth = 140.0
                    }
                addColumn(commonString("searchOptionable.currency.column"), { it.value.currencyProperty })
                // When the selection is cleared (for example when a new search empties the list),
                // newValue is null and so is the result.
                selectionModel.selectedItemProperty().addListener { _, _, newValue ->
                    resultProperty.value = newValue?.asset
                }
                onKeyPressed = object : EventHandler<KeyEvent> {
                    override fun handle(event: KeyEvent) {
                        // Enter only closes the dialog when a row is selected. Otherwise the key
                        // press is ignored.
                        if (event.code == KeyCode.ENTER && resultProperty.value != null) closeDialog()
                    }
                }

                onMouseClicked = object : EventHandler<MouseEvent> {
                    override fun handle(event: MouseEvent) {
                        // A double-click also selects the clicked row, so by the time this runs
                        // resultProperty normally holds that row's asset.
                        if (event.clickCount == 2 && resultProperty.value != null) closeDialog()
                    }
                }
            }
            // buttons
            addMigPane("fillx, ins 0", "[]push[]8[]", null, "growx, pushx") {
                // logo attribution
                Hyperlink(commonString("searchOptionable.logoCredit.link")).apply {
                    styleClass += "link-muted"
                    // This opens the logo provider's site as an attribution for the icons shown in
                    // the table.
                    setOnAction { openURL("https://elbstream.com") }
                }.also { add(it) }
                addButton(commonString("searchOptionable.select.button")) {
                    styleClass += "btn-primary"
                    setOnAction { closeDialog() }
                    // The Select button stays disabled until some row has been selected.
                    disableProperty().bind(resultProperty.isNull)
                }
                addButton(commonString("searchOptionable.cancel.button")) {
                    styleClass += "btn-ghost"
                    setOnAction {
                        // The result is cleared before closing, so the opener returns null even if
                        // a row was selected.
                        resultProperty.value = null
                        closeDialog()
                    }
                }
            }
        })
    }

    /**
     * Schließt den Dialog
     */
    private fun closeDialog() {
        // Hiding the window ends showAndWait in searchOptionableAsset, which then disposes the
        // dialog and reads the result.
        scene.window.hide()
    }

    private fun dispose() {
        // This cancels every coroutine launched in the dialog's own scope, including searchJob.
        // Coroutines started by row models run in their own scopes and are not affected.
        cancel()
    }

    /**
     * Erweitertes UI-Model für OptionableAsset mit Metadaten
     */
    private class OptionableAssetUI(
        val asset: OptionableAsset, private val representativeContract: Underlying, private val catalog: IContractCatalog
    ) : CoroutineScope by CoroutineScope(Job()) {
        /**
         * Rows sort by this first: the underlying's ticker for equities, or the family's root
         * symbol for futures families.
         */
        val ticker = when (asset) {
            is OptionableAsset.Equity -> asset.underlying.tickerSymbol
            is OptionableAsset.FutureAsset -> asset.futureFamily.rootSymbol
        }
        /**
         * This is the text shown in the ticker column, copied once from ticker at construction.
         */
        val tickerProperty = SimpleStringProperty(ticker)
        val descriptionProperty = SimpleStringProperty().apply {
            // The long name is fetched in this row's own scope. Until it arrives the description
            // cell stays empty.
            launch {
                val description = catalog.getLongName(representativeContract)
                fx { this@apply.value = description }
            }
        }
        /**
         * These exact strings are matched by TypeBadgeCell to choose the badge text and style.
         * Renaming one there or here without the other makes the cell fall back to the raw text
         * with the stock style.
         */
        val typeProperty: SimpleStringProperty = SimpleStringProperty(
            when (asset) {
                is OptionableAsset.Equity -> {
                    when (asset.underlying) {
                        is Index -> "INDEX"
                        is Stock -> "AKTIE / ETF"
                        is Future -> "FUTURE"
                    }
                }

                is OptionableAsset.FutureAsset -> {
                    "FUTURES"
                }
            }
        )
        // Sortierreihenfolge für Type: Index=0, Stock=1, Future=2, Futures=3
        val typeSortOrder: Int = when (asset) {
            is OptionableAsset.Equity -> {
                when (asset.underlying) {
                    is Index -> 0
                    is Stock -> 1
                    is Future -> 2
                }
            }
            is OptionableAsset.FutureAsset -> {
                3 // Futures kommen als letztes
            }
        }
        val currency = when (asset) {
            is OptionableAsset.Equity -> asset.underlying.currency
            is OptionableAsset.FutureAsset -> asset.futureFamily.currency
        }
        /**
         * This is the last sort key, so rows equal in ticker, type and currency still get a fixed
         * order. Equities use the underlying's toString, and families use "exchange-rootSymbol".
         */
        val uniqueId = when (asset) {
            is OptionableAsset.Equity -> asset.underlying.toString()
            is OptionableAsset.FutureAsset -> "${asset.futureFamily.exchange}-${asset.futureFamily.rootSymbol}" // futurefamily id
        }
        val currencyProperty = SimpleStringProperty(currency)
        // Multiplier als String speichern für Badge-Anzeige
        val multiplierProperty = SimpleStringProperty().apply {
            // Only futures families get a multiplier load. For every other row the property stays
            // null, so TypeBadgeCell never shows a multiplier badge for them.
            if (asset is OptionableAsset.FutureAsset) {
                launch {
                    val multiplier = catalog.getFutureFamilyMultiplier(asset.futureFamily)
                    fx { this@apply.value = multiplier?.toString() }
                }
            }
        }
        /**
         * The icon loads asynchronously through assetIcon. A null result, such as for a single
         * Future underlying, leaves the cell showing an empty image.
         */
        val iconProperty: SimpleObjectProperty<Image> = SimpleObjectProperty<Image>().apply {
            launch {
                val icon = assetIcon(asset)
                fx { this@apply.value = icon }
            }
        }
    }

    /**
     * TableCell für Icons - wrapped ImageView in StackPane für konsistente Größe
     */
    private class IconCell : TableCell<OptionableAssetUI, Image>() {
        /**
         * One ImageView is reused for every item the cell shows. It is scaled to fit 24×24 and
         * clipped to a rounded 24×24 rectangle.
         */
        private val imageView = ImageView().apply {
            fitWidth = 24.0
            fitHeight = 24.0
            isPreserveRatio = true
            isSmooth = true
            clip = Rectangle(24.0, 24.0).apply {
                arcWidth = 8.0
                arcHeight = 8.0
            }
        }
        private val container = StackPane(imageView).apply {
            styleClass += "icon-frame"
            maxWidth = 24.0
            maxHeight = 24.0
        }

        override fun updateItem(item: Image?, empty: Boolean) {
            super.updateItem(item, empty)
            // The cell is also left blank when its row has no item yet, so recycled cells never
            // keep an old graphic.
            if (empty || tableRow?.item == null) {
                graphic = null
            } else {
                imageView.image = item
                graphic = container
            }
        }
    }

    /**
     * TableCell für Type-Badges mit farbiger Unterlegung.
     * Futures (FUTURES) erhalten zusätzlich ein Multiplier-Badge.
     */
    private class TypeBadgeCell : TableCell<OptionableAssetUI, String>() {
        private val typeBadge = Label().apply {
            alignment = Pos.CENTER
            minWidth = 80.0
            prefWidth = 80.0
        }
        private val multiplierBadge = Label().apply {
            styleClass += "multiplier-badge"
            alignment = Pos.CENTER
        }
        private val container = HBox(4.0).apply {
            alignment = Pos.CENTER_LEFT
        }
        /**
         * This is the multiplier property of the row the cell currently listens to. It is kept so
         * the listener can be removed when the cell is reused for another row.
         */
        private var boundMultiplier: SimpleStringProperty? = null
        /**
         * Handles a multiplier that arrives after the badge was drawn: it adds the badge once, and
         * only if the value is not empty and the badge is not already in the container.
         */
        private val multiplierListener = ChangeListener<String> { _, _, newValue ->
            if (!newValue.isNullOrEmpty() && !container.children.contains(multiplierBadge)) {
                multiplierBadge.text = newValue
                container.children.add(multiplierBadge)
            }
        }

        override fun updateItem(item: String?, empty: Boolean) {
            super.updateItem(item, empty)
            // Cells are recycled across rows, so the listener is detached from the previous row
            // first. Otherwise a late multiplier of an old row would add its badge to this cell.
            boundMultiplier?.removeListener(multiplierListener)
            boundMultiplier = null
            if (empty || item == null) {
                graphic = null
            } else {
                val tableRowItem = tableRow?.item
                val displayText = when (item) {
                    "INDEX" -> commonString("searchOptionable.typeIndex.badge")
                    "FUTURES" -> commonString("searchOptionable.typeFuture.badge")
                    "AKTIE / ETF" -> commonString("searchOptionable.typeStock.badge")
                    else -> item
                }
                typeBadge.text = displayText

                // Type-badge mit spezifischem Style
                val typeStyle = when (item) {
                    "INDEX" -> "type-index"
                    "FUTURES" -> "type-future"
                    "AKTIE / ETF" -> "type-stock"
                    else -> "type-stock"
                }
                // setAll replaces the whole style class list, so a type style left over from a
                // previous item of this recycled cell is removed.
                typeBadge.styleClass.setAll("label", "type-badge", typeStyle)

                // Container mit Badges befüllen
                container.children.clear()
                // Clearing first removes any multiplier badge from an earlier item before the type
                // badge is added again.
                container.children.add(typeBadge)

                // Für Futures: Multiplier-Badge hinzufügen
                if (tableRowItem != null && item == "FUTURES") {
                    // If the multiplier has already loaded, it is shown right away. If not, the
                    // listener attached below adds it when it arrives.
                    val multiplierText = tableRowItem.multiplierProperty.value
                    if (!multiplierText.isNullOrEmpty()) {
                        multiplierBadge.text = multiplierText
                        container.children.add(multiplierBadge)
                    }
                    // Listener hinzufügen, falls Multiplier später noch geladen wird
                    tableRowItem.multiplierProperty.addListener(multiplierListener)
                    // This is remembered so the next updateItem call can detach the listener.
                    boundMultiplier = tableRowItem.multiplierProperty
                }

                graphic = container
            }
        }
    }

    /**
     * Führt die Suche durch.
     * Sucht Aktien/Indizes und Futures.
     */
    private fun search(searchKey: String) {
        // Vorherige Suche abbrechen
        searchJob?.cancel()
        // Clearing the list also clears the table selection, and through the selection listener it
        // resets resultProperty to null.
        searchResult.clear()
        // Progress zurücksetzen
        searchCountProperty.value = 0
        searchTotalProperty.value = 0
        searchProgressProperty.value = 0.0

        // The list and progress are reset even for an empty key, but no job is started, so
        // searchingProperty is left as it was.
        if (searchKey.isEmpty()) {
            return
        }

        searchingProperty.value = true

        // Runs in the dialog's scope, so dispose() or the next search can cancel it. The two
        // catalog queries run one after the other.
        searchJob = launch {
            try {
                // Aktien und Indizes suchen
                val underlyingSearchResult = catalog.searchUnderlyings(
                    pattern = searchKey,
                    filter = optionFilter,
                    includeStocks = includeStocks,
                    includeIndexes = includeIndexes,
                    includeFutures = false, // Futures separat behandeln
                )
                // Futures suchen wenn gewünscht
                val futureSearchResult = if (includeFutures) {
                    // Futures are searched separately so that they can be grouped by family below,
                    // rather than being listed one per expiry.
                    catalog.searchFutures(searchKey, optionFilter)
                } else {
                    null
                }
                // Initiale Totals setzen
                fx {
                    // Both totals count hits before the option filter and before grouping futures
                    // into families. The row count can therefore stay below this value, for
                    // example 3 rows of 10 expected gives 0.3, until finally sets the bar to 1.0.
                    searchTotalProperty.value = underlyingSearchResult.totalExpected + (futureSearchResult?.totalExpected
                        ?: 0)
                }

                // Ergebnisse zur Liste hinzufügen (mit OptionableAssetUI für Sortierung)
                underlyingSearchResult.results.collect { underlying: Underlying ->
                    val asset = when (underlying) {
                        is Index -> OptionableAsset.Equity(underlying)
                        is Stock -> OptionableAsset.Equity(underlying)
                        is Future -> OptionableAsset.Equity(underlying)
                    }
                    // Each underlying becomes an Equity row. The list is only changed inside fx,
                    // like every other UI-bound update in this file.
                    fx {
                        searchResult += OptionableAssetUI(asset, underlying, catalog)
                        updateProgress()
                    }
                }

                // Futures-Ergebnisse verarbeiten
                if (futureSearchResult != null) {
                    // FutureFamily-zu-Future-Zuordnung sammeln
                    val underlyingToFamily = mutableListOf<Pair<FutureFamily, Future>>()
                    // If collecting the futures fails, the pair list stays empty and no futures
                    // rows are added, while the underlying rows already shown are kept. A
                    // cancellation is caught here too, but it is not logged.
                    try {
                        // Alle Futures sammeln und dann gruppieren
                        val allFutures = futureSearchResult.results.toList()
                        // Für jede FutureFamily nur den Future mit frühestem letzten Handelstag behalten
                        allFutures.groupBy { it.family }.map { (family, futuresForResult) ->
                            // Future mit dem frühesten letzten Handelstag für diese Familie finden
                            val futureEarliestExpiry = futuresForResult
                                .minByOrNull { it.getLastTradingDate() ?: LocalDate(9999, 12, 31) }
                                ?: futuresForResult.first()
                            // Example: a family whose contracts have last trading dates in March
                            // and June, and one with no date, gets the March contract. A missing
                            // date counts as 9999-12-31, so it only wins when no contract has a
                            // date. The chosen contract is only used to load the row's
                            // description.
                            family to futureEarliestExpiry
                        }.also { underlyingToFamily.addAll(it) }
                    } catch (e: Exception) {
                        // A cancelled search is the normal case when the user starts a new one, so
                        // only real failures are logged.
                        if (e !is CancellationException) {
                            logger.warn { "Future-Suche fehlgeschlagen: $e" }
                        }
                    }

                    // Futures-Eintrag pro Basisobjekt hinzufügen (mit Contract-Referenz)
                    underlyingToFamily.forEach { (futureFamily, futureContract) ->
                        val futureAsset = OptionableAsset.FutureAsset(futureFamily)
                        fx {
                            // Contract-Referenz mitspeichern für Icon-Suche
                            searchResult += OptionableAssetUI(futureAsset, futureContract, catalog)
                            updateProgress()
                        }
                    }
                }
            } finally {
                // This runs on normal completion, failure and cancellation alike. A cancelled
                // search therefore also hides the bar and sets progress to 1.0.
                fx {
                    searchingProperty.value = false
                    // Progress auf 100% setzen nach Abschluss
                    searchProgressProperty.value = 1.0
                }
            }
        }
    }

    /**
     * Hilfsmethode zum Aktualisieren des Suchfortschritts
     */
    private fun updateProgress() {
        // Called inside fx once per row added, both for underlyings and for futures families.
        searchCountProperty.value = searchCountProperty.value + 1
        // With a zero total, for example before the totals have been set, the ratio is skipped so
        // it never divides by zero.
        if (searchTotalProperty.value > 0) {
            searchProgressProperty.value = searchCountProperty.value.toDouble() / searchTotalProperty.value.toDouble()
        }
    }

}

/**
 * The catalog's search narrowed to the dialog's option filter: the underlyings of the hits whose
 * options match [filter]; totalExpected is the catalog's count before filtering.
 */
private suspend fun IContractCatalog.searchUnderlyings(
    pattern: String,
    filter: OptionFilter,
    includeStocks: Boolean,
    includeIndexes: Boolean,
    includeFutures: Boolean,
): SearchResult<Underlying> =
    searchUnderlyings(pattern, includeStocks, includeIndexes, includeFutures).underlyingsOf(filter)

/** The futures among the catalog's hits for [pattern] whose options match [filter]. */
private suspend fun IContractCatalog.searchFutures(pattern: String, filter: OptionFilter): SearchResult<Future> =
    searchUnderlyings(pattern, includeStocks = false, includeIndexes = false, includeFutures = true)
        .underlyingsOf(filter).filterIsInstance<Future>()

/**
 * Keeps the catalog's totalExpected unchanged and filters the hit flow lazily, keeping only hits
 * whose hasOptions the filter accepts and mapping each to its underlying.
 */
private fun SearchResult<SearchHit>.underlyingsOf(filter: OptionFilter): SearchResult<Underlying> =
    SearchResult(totalExpected, results.filter { filter.accepts(it.hasOptions) }.map { it.underlying })

/** The asset's icon: stocks by ISIN, indexes and futures families from the bundled icons. */
private suspend fun assetIcon(asset: OptionableAsset): Image? = when (asset) {
    is OptionableAsset.Equity -> when (val underlying = asset.underlying) {
        is Stock -> AssetIconProvider.getEquityIcon(underlying)
        is Index -> AssetIconProvider.getIndexIcon(underlying)
        else -> null
    }
    is OptionableAsset.FutureAsset -> AssetIconProvider.getFutureIcon(asset.futureFamily)
}
