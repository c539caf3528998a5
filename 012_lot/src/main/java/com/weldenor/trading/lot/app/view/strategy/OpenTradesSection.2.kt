/*
 * Builds the JavaFX open-trades section from a controller's state flow. The flow is split into
 * three streams: a keyed row list, a display currency and a P&L quality hint. These feed a
 * sortable table inside a MigPane whose visibility follows the controller's licensed flag. When
 * the strategy filter is on, rows pass through a FilteredList before the SortedList, so sorting
 * applies to the filtered set. The context menu archives the selected trade through the
 * controller, and the caller receives the pane, the table and the controller's reload trigger.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.javafx.dsl.addComboBox
import com.weldenor.trading.lot.app.javafx.dsl.addLabel
import com.weldenor.trading.lot.app.javafx.dsl.addMenuItem
import com.weldenor.trading.lot.app.javafx.dsl.addMigPane
import com.weldenor.trading.lot.app.javafx.dsl.addRegion
import com.weldenor.trading.lot.app.javafx.dsl.addSeparator
import com.weldenor.trading.lot.app.javafx.dsl.addTableView
import com.weldenor.trading.lot.app.javafx.dsl.addColumn
import com.weldenor.trading.lot.app.javafx.dsl.setContextMenu
import com.weldenor.trading.lot.app.javafx.pnl.pnlCell
import com.weldenor.trading.lot.app.utils.toObservableValue
import com.weldenor.trading.lot.app.view.helper.bindPnlQualityMarker
import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import com.weldenor.trading.lot.app.view.helper.pnlVisibleFlow
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.SmartEntryTradeStatus
import com.weldenor.trading.lot.util.coroutine.toObservableList
import com.weldenor.trading.lot.util.coroutine.toProperty

import java.util.function.Predicate

import javafx.beans.binding.Bindings
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.collections.transformation.SortedList
import javafx.scene.control.Label
import javafx.scene.control.TableView
import javafx.util.StringConverter

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import org.tbee.javafx.scene.layout.MigPane

/**
 * Sentinel combo option meaning no strategy filter: the converter shows it as the translated "all"
 * label and applyPredicate clears the predicate for it.
 */
private const val ALL_STRATEGIES = ""

/**
 * Tek bir strateji ([strategyIdent]) için açık trade listesi.
 *
 * @param strategyIdent trade'leri listelenecek stratejinin strategyIdent'i
 * @return bölüm panosu, tablo ve yeniden yükleme tetikleyicisi ([OpenTradesSection])
 */
context(scope: CoroutineScope)
/**
 * Wraps the ident in OpenTradesSource.ByStrategyIdent and leaves the strategy, status, filter and
 * TradingView columns off and licensing unset.
 */
fun MigPane.addOpenTradesSection(
    strategyIdent: String,
    sCc: String = "grow, push, hidemode 3, wrap",
    showSymbols: Boolean = false,
    fillerSCc: String? = "growy, pushy, hidemode 3",
): OpenTradesSection =
    addOpenTradesSection(
        OpenTradesSource.ByStrategyIdent(strategyIdent),
        sCc = sCc,
        showSymbols = showSymbols,
        fillerSCc = fillerSCc,
    )

/**
 * Ortak "Açık İşlemler" listesi; satırlar [source] üzerinden gelir. Sol→sağ kolon sırası:
 * Açılış · Hesap · (Semboller) · (Strateji) · (Durum) · Realized · Unrealized · Commission · Net · (TradingView).
 *
 * Bölümün görünürlüğü [licensed] durumuna bağlıdır. Seçili trade bağlam menüsünden arşivlenebilir.
 * [showStrategy] Strateji kolonunu, [showStatus] Durum kolonunu, [showTradingView] TradingView link kolonunu
 * ekler; [strategyFilter] tablonun üstüne bir strateji filtresi koyar; [filterTrailing] filtre satırının
 * sağına oturan ek kontrolleri ekler; [header] başlığın altına eklenen içeriktir.
 * [fillerSCc] verilirse bölüm gizliyken yerini tutan bir dolgu bölgesi eklenir.
 */
context(scope: CoroutineScope)
fun MigPane.addOpenTradesSection(
    source: OpenTradesSource,
    sCc: String = "grow, push, hidemode 3, wrap",
    showSymbols: Boolean = false,
    showStrategy: Boolean = false,
    showStatus: Boolean = false,
    strategyFilter: Boolean = false,
    showTradingView: Boolean = false,
    fillerSCc: String? = "growy, pushy, hidemode 3",
    licensed: StateFlow<Boolean>? = null,
    header: (MigPane.() -> Unit)? = null,
    filterTrailing: (MigPane.() -> Unit)? = null,
): OpenTradesSection {
    // Passes the caller scope's Job, null if the context holds none, together with the source and
    // the optional license flow.
    val ctrl = OpenTradesController(scope.coroutineContext[Job], source, licensed)

    val state = ctrl.state

    // The lambdas supply a key per item (the trade UUID), a factory for new rows and an update
    // step for existing rows, so a row can keep its identity across emissions;
    // distinctUntilChanged drops emissions whose row list equals the previous one.
    val rows = state
        .map { s -> s.rows }
        .distinctUntilChanged()
        .toObservableList({ it.trade.getUuid() }, { OpenTradeRow(it) }) { row, item -> row.update(item) }

    // Starts at the configured system currency until the state first emits; the currency feeds
    // every P&L column header.
    val displayCurrency = state.map { s -> s.currency }.distinctUntilChanged()
        .toObservableValue(PreConfiguration.state.value.systemCurrency)
    // Starts at NONE, so no quality marker shows before the first state arrives.
    val pnlQuality = state.map { s -> s.pnlQuality }.distinctUntilChanged()
        .toObservableValue(PnlQualityHint.NONE)

    // lateinit because the table is created inside the section builder but returned after it;
    // reading it before assignment throws UninitializedPropertyAccessException.
    lateinit var table: TableView<OpenTradeRow>

    // True while the streaming mode masks balances; the account column reads it to hide account
    // values.
    val accountMasked = PreConfiguration.state.map { it.streamingMode.masksBalance }.distinctUntilChanged()
        .toObservableValue(false)

    // Two fixed rows hold the separator and heading, one row is added per optional header and
    // filter, and the last row grows for the table; with both options the constraints are
    // "[][][][][grow, fill]". The order must match the add calls below.
    val section = addMigPane("fill, ins 0", "[grow, fill]", "[][]${if (header != null) "[]" else ""}${if (strategyFilter) "[]" else ""}[grow, fill]", sCc) {
        // With hidemode 3 in sCc, a hidden section gives up its layout space, and the filler
        // region below takes its place.
        visibleProperty().bind(ctrl.licensed.toProperty())

        addSeparator("growx, wrap")

        addLabel(sCc = "wrap") {
            i18nText("openTrades.heading")
            styleClass.add("heading2")
        }

        header?.let { addMigPane("fill, ins 0, wrap 1", "[grow, fill]", sCc = "growx, wrap") { it() } }

        // Filtered chain is rows → FilteredList → SortedList; without the filter, the SortedList
        // wraps rows directly.
        val filteredRows = if (strategyFilter) {
            val list = FilteredList(rows)
            addStrategyFilter(rows, list, filterTrailing)
            list
        } else rows
        val sortedRows = SortedList(filteredRows)
        table = addTableView(sortedRows, sCc = "grow, push, wrap") {
            columnResizePolicy = TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN

            // Kullanıcı başlığa tıklayarak sıralar.
            sortedRows.comparatorProperty().bind(comparatorProperty())

            // Shown whenever the sorted list is empty, including when the filter hides every row.
            placeholder = Label().apply { i18nText("openTrades.empty") }

            // P&L kalite ipucunu tabloda işaret olarak gösterir.
            bindPnlQualityMarker(pnlQuality)

            addColumn(valueFactory = { it.value.openedAt }, cellFactory = { OpenedAtCell() }) { textProperty().bind(strategyText("openTrades.column.openedAt")) }

            // The binding depends on both the row's account and the mask flag, so toggling
            // streaming mode re-renders account cells without rebuilding rows.
            addColumn(valueFactory = { cell ->
                val account = cell.value.account
                Bindings.createStringBinding({ if (accountMasked.value == true) "********" else account.value }, account, accountMasked)
            }) { textProperty().bind(strategyText("openTrades.column.account")) }

            if (showSymbols) addColumn(valueFactory = { it.value.symbols }) { textProperty().bind(strategyText("openTrades.column.symbols")) }
            if (showStrategy) addColumn(valueFactory = { it.value.strategyName }) { textProperty().bind(strategyText("openTrades.column.strategy")) }
            // Also depends on localeProperty so a language switch re-renders the text; a null
            // status shows as empty.
            if (showStatus) addColumn(
                valueFactory = { cell ->
                    val status = cell.value.status
                    Bindings.createStringBinding({ status.value?.render() ?: "" }, status, I18n.localeProperty)
                },
            ) { textProperty().bind(strategyText("openTrades.column.status")) }

            // Header text is the translated label plus the current display currency, e.g. "Net"
            // and "USD" give "Net USD". Visibility follows pnlVisibleFlow and starts visible.
            fun addPnlColumn(labelKey: String, value: (OpenTradeRow) -> SimpleObjectProperty<XBigNum?>) {
                addColumn(valueFactory = { value(it.value) }, cellFactory = pnlCell()) {
                    textProperty().bind(Bindings.createStringBinding({ strategyString(labelKey) + " " + displayCurrency.value }, displayCurrency, I18n.localeProperty))
                    visibleProperty().bind(pnlVisibleFlow.toObservableValue(true))
                }
            }
            addPnlColumn("openTrades.column.realized") { it.realizedPnl }
            addPnlColumn("openTrades.column.unrealized") { it.unrealizedPnl }
            addPnlColumn("openTrades.column.commission") { it.commission }
            addPnlColumn("openTrades.column.net") { it.netPnl }

            // The value maps each row's state through tradingViewChartUrl. The column is fixed at
            // 36 px and cannot be sorted, reordered or resized.
            if (showTradingView) {
                // TradingView grafik linki; USD hissesi olmayan satırlarda boş.
                addColumn(valueFactory = { cell -> cell.value.stateProperty.map { tradingViewChartUrl(it) } }, cellFactory = { ExternalLinkCell() }) {
                    isSortable = false
                    isReorderable = false
                    isResizable = false
                    prefWidth = 36.0; minWidth = 36.0; maxWidth = 36.0
                }
            }

            // Seçili trade'i arşivler; seçim yokken devre dışı.
            setContextMenu {
                addMenuItem("") {
                    textProperty().bind(strategyText("openTrades.menu.archive"))
                    // Disabled while the selection model has no selected item.
                    disableProperty().bind(Bindings.createBooleanBinding({ selectionModel.selectedItem == null }, selectionModel.selectedItemProperty()))
                    // Reads the selection again at click time, does nothing if it is empty, and
                    // hands the underlying trade, not the row, to the controller.
                    setOnAction { selectionModel.selectedItem?.let { ctrl.archive(it.trade) } }
                }
            }
        }
    }

    // Bölüm gizliyken yerini tutan dolgu bölgesi.
    fillerSCc?.let { addRegion(it) { visibleProperty().bind(section.visibleProperty().not()) } }

    // The reload trigger is a function reference, so callers can request a reload without holding
    // the controller.
    return OpenTradesSection(section, table, ctrl::requestReload)
}

/** Günlük TradingView grafik linki; yalnızca USD hisseleri için, aksi halde null. */
fun tradingViewChartUrl(row: OpenTradeRowState): String? =
    row.stock?.takeIf { it.currency == "USD" }?.let { tradingViewUrl(it, 1.toDuration(DurationUnit.DAYS)) }

/**
 * Strateji tablosunun üstündeki filtre: seçenekler canlı satırlardaki strateji adlarıdır,
 * boş seçim ("" = tümü) tüm satırları gösterir.
 */
private fun MigPane.addStrategyFilter(
    rows: ObservableList<OpenTradeRow>,
    filtered: FilteredList<OpenTradeRow>,
    trailing: (MigPane.() -> Unit)?,
) {
    // Starts with only the sentinel, so the combo has a valid value before refresh fills the
    // options.
    val names = FXCollections.observableArrayList(ALL_STRATEGIES)
    // The column constraints place the label and combo on the left and push the trailing pane to
    // the right.
    addMigPane("ins 0", "[][]push[]", "[]", "growx, wrap") {
        addLabel { i18nText("openTrades.filter.strategy.label") }
        addComboBox(names) {
            // Boş seçenek çevrilmiş "Tümü" olarak gösterilir.
            converter = object : StringConverter<String>() {
                // Both null and "" render as the translated "all" label; any other option shows
                // unchanged.
                override fun toString(option: String?): String =
                    if (option.isNullOrEmpty()) strategyString("openTrades.filter.all") else option.orEmpty()

                override fun fromString(string: String?) = string
            }
            value = ALL_STRATEGIES

            // Guard flag: while it is true, the value listener ignores changes fired during the
            // replacement of items and value, so no predicate is applied for a transient value.
            var refreshingItems = false

            // A null or empty selection clears the predicate, so every row shows; otherwise only
            // rows whose strategy name equals the selection exactly remain.
            fun applyPredicate(selected: String?) {
                filtered.setPredicate(
                    if (selected.isNullOrEmpty()) null
                    else Predicate { row -> row.strategyName.get() == selected }
                )
            }

            valueProperty().addListener { _, _, selected -> if (!refreshingItems) applyPredicate(selected) }

            /** [names]'i canlı satırlardan yeniden türetir (sıralı, başta "" = tümü), mümkünse seçimi korur ve
             * predicate'i bir kez uygular. [refreshingItems] seçenekler değiştirilirken dinleyicinin predicate'i
             * ayrıca uygulamasını engeller. */
            fun refresh() {
                // Rows named "B", "", "A", "B" give live ["A","B"] and options ["", "A", "B"].
                // Rows with an empty name get no option of their own and show only under "all".
                val live = rows.map { it.strategyName.get() }.filter { name -> name.isNotEmpty() }.distinct().sorted()
                // A selection missing from the live names falls back to all; selected "C" with
                // live ["A","B"] becomes "".
                val keep = value.takeIf { it in live } ?: ALL_STRATEGIES

                refreshingItems = true
                // finally clears the flag even if setAll or setValue throws, so the listener is
                // not left muted.
                try {
                    names.setAll(listOf(ALL_STRATEGIES) + live)
                    setValue(keep)
                } finally {
                    refreshingItems = false
                }

                // Applied once, after the guard is cleared, with the kept selection.
                applyPredicate(keep)
            }

            // Any structural change to rows rebuilds the options and reapplies the predicate.
            rows.addListener(ListChangeListener { refresh() })
            // Initial call covers rows already present before the listener was attached.
            refresh()
        }

        // Ek kontroller filtre satırının sağına yerleşir.
        trailing?.let { addMigPane("ins 0", sCc = "right") { it() } }
    }
}

/**
 * The when covers all three enum constants; the text is looked up on each call, so the status
 * binding picks up locale changes.
 */
private fun SmartEntryTradeStatus.render(): String = strategyString(
    when (this) {
        SmartEntryTradeStatus.WAITING_FOR_FILL -> "openTrades.status.waitingForFill"
        SmartEntryTradeStatus.OPEN -> "openTrades.status.open"
        SmartEntryTradeStatus.CLOSED -> "openTrades.status.closed"
    }
)

/**
 * Strateji sekmeleri için iç içerik panosu; [enabled] verilirse panonun devre dışı durumu ona bağlanır.
 */
fun MigPane.addStrategyContentPane(
    enabled: ObservableValue<Boolean>? = null,
    columnConstraints: String = "[][]",
    rowConstraints: String? = null,
    sCc: String = "growx, wrap",
    block: MigPane.() -> Unit,
) = addMigPane("fill, ins 0", columnConstraints, rowConstraints, sCc) {
    // Disables the pane while enabled is false. Once bound, calling setDisable directly throws,
    // because JavaFX rejects setting a bound property.
    if (enabled != null) disableProperty().bind(enabled.map { !it })
    // Runs after the binding, so children are added to a pane whose disable state is already
    // bound.
    block()
}
