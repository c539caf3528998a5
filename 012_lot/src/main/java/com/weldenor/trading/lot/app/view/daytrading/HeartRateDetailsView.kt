/*
 * Shows one heart-rate recording as a chart plus statistic cards, limited to a time window the
 * user picks. Four flows feed the data path: the session state, the recording batches, the
 * selected window and a tick flow. They are combined into a Projection and deduplicated.
 * HeartRateSeriesCalculator then turns each Projection into a series on the background dispatcher.
 * Each result is pushed to the chart and labels inside fx, and a locale listener re-renders all
 * text. dispose must run to detach that listener and cancel every coroutine started here.
 */
package com.weldenor.trading.lot.app.view.daytrading

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.app.plot.heartrate.HeartRateChartLabels
import com.weldenor.trading.lot.app.plot.heartrate.HeartRateChartNode
import com.weldenor.trading.lot.app.relay.RelayManager
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.relayclient.desktop.HeartRateRecordingBatch
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSessionState
import com.weldenor.trading.lot.util.coroutine.fx
import java.util.Locale
import javafx.beans.value.ChangeListener
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.FlowPane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.toJavaZoneId
import org.tbee.javafx.scene.layout.MigPane

/**
 * The constructor takes an injectable clock and flows, for tests. The scope uses a SupervisorJob,
 * so a failure in one collector does not cancel the other.
 */
class HeartRateDetailsView(
    private val session: StateFlow<HeartRateSessionState> = RelayManager.heartRate,
    recordings: StateFlow<List<HeartRateRecordingBatch>> = RelayManager.heartRateRecordings,
    private val onBack: () -> Unit,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : MigPane("fill, insets 0", "[grow, fill]", "[grow, fill]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    private val recordings = recordings
    // Starts at ten minutes. Because it is one of the combined flows, every toggle triggers a new
    // projection.
    private val window = MutableStateFlow(HeartRateWindow.TEN_MINUTES)
    // The zone is seeded from the current configuration here. The timezone collector below keeps
    // it updated afterwards.
    private val chart = HeartRateChartNode(PreConfiguration.state.value.timezone.toJavaZoneId())
    // Kept so dispose can remove it. Otherwise the global locale property would keep calling into
    // this view after it closes.
    private var languageListener: ChangeListener<Locale>? = null

    init {
        stylesheets += "/com/weldenor/trading/lot/app/style/view/detail.css"
        // Construction fails fast if daytrading.css is not found beside this class.
        stylesheets += requireNotNull(javaClass.getResource("daytrading.css")).toExternalForm()
        styleClass += "detail"

        val content = VBox(14.0).apply {
            padding = Insets(16.0)
            // A zero minimum lets the content shrink to the viewport width, because the horizontal
            // scroll bar is disabled.
            minWidth = 0.0
        }
        val scroller = ScrollPane(content).apply {
            isFitToWidth = true
            // Filling the viewport height gives the chart, which grows vertically, the spare space
            // to take.
            isFitToHeight = true
            hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER
        }
        add(scroller, "grow, push")

        content.children += Hyperlink().apply {
            i18nText("dayTrading.details.back")
            setOnAction { onBack() }
        }
        content.children += createLabel("dayTrading.details.heading").apply { styleClass += "heading1" }

        val windowsRow = FlowPane(6.0, 6.0).apply { alignment = Pos.CENTER_LEFT }
        windowsRow.children += createLabel("dayTrading.window.heading")
        val windows = ToggleGroup()
        HeartRateWindow.entries.forEach { selectableWindow ->
            val button = ToggleButton().apply {
                i18nText(selectableWindow.labelKey)
                toggleGroup = windows
                userData = selectableWindow
                styleClass += "day-trading-range"
                // The initial selection matches the window flow's starting value.
                isSelected = selectableWindow == window.value
                setOnAction {
                    // A ToggleGroup allows clicking the active button to deselect it. Forcing it
                    // back on keeps one window always selected.
                    isSelected = true
                    window.value = selectableWindow
                }
            }
            windowsRow.children += button
        }
        content.children += windowsRow
        content.children += chart
        VBox.setVgrow(chart, Priority.ALWAYS)

        content.children += createLabel("dayTrading.stats.heading").apply { styleClass += "heading2" }
        val cards = FlowPane(10.0, 10.0)
        // Only the value label is returned and kept, since the render methods rewrite it while the
        // caption stays fixed.
        val meanHr = createMetric(cards, "dayTrading.stats.meanHr")
        val rangeHr = createMetric(cards, "dayTrading.stats.rangeHr")
        val hrv = createMetric(cards, "dayTrading.stats.hrvScore")
        val rmssd = createMetric(cards, "dayTrading.stats.rmssd")
        val sdnn = createMetric(cards, "dayTrading.stats.sdnn")
        val pnn50 = createMetric(cards, "dayTrading.stats.pnn50")
        val meanRr = createMetric(cards, "dayTrading.stats.meanRr")
        val rrCount = createMetric(cards, "dayTrading.stats.rrCount")
        val packets = createMetric(cards, "dayTrading.stats.packets")
        content.children += cards
        val quality = Label().apply { isWrapText = true }
        content.children += quality
        content.children += createLabel("dayTrading.chart.method").apply { isWrapText = true }
        content.children += createLabel("dayTrading.heartRate.hint").apply { isWrapText = true }

        // Keep everything except the chart from shrinking below its preferred height.
        content.children.filterIsInstance<Region>().filter { it !== chart }.forEach {
            it.minHeight = Region.USE_PREF_SIZE
        }

        // The listener is stored and also registered. The same instance is later removed in
        // dispose.
        languageListener = ChangeListener<Locale> { _, _, _ ->
            renderLanguage(meanHr, rangeHr, hrv, rmssd, sdnn, pnn50, meanRr, rrCount, packets, quality)
        }.also { I18n.localeProperty.addListener(it) }

        launch {
            // distinctUntilChanged skips configuration updates that leave the timezone alone. fx
            // moves the assignment off the background dispatcher.
            PreConfiguration.state.map { it.timezone }.distinctUntilChanged().collect { timezone ->
                fx { chart.zone = timezone.toJavaZoneId() }
            }
        }

        launch {
            // combine waits until each flow has emitted once. The tick value is discarded; its
            // emissions only let "now" advance while a session runs.
            combine(session, recordings, window, heartRateTicks()) { state, batches, selectedWindow, _ ->
                val now = nowMillis()
                // A stopped session ends at the latest sample of its recording.
                val end = if (state.running) now else batches
                    .asSequence()
                    .filter { it.recordingId == state.recordingId }
                    .flatMap { it.samples.asSequence() }
                    .mapNotNull { it.measuredAtMillis }
                    .maxOrNull() ?: now
                // Example: a running session gives end = now. A stopped session whose samples were
                // measured at 1000, 5000 and null gives end = 5000. One with no timed samples
                // falls back to now.
                Projection(batches, state.recordingId, selectedWindow, end)
            }.distinctUntilChanged().collectLatest { input ->
                val series = HeartRateSeriesCalculator.calculate(input.batches, input.recording, input.window, input.end)
                fx {
                    // The series is assigned first because renderStatistics reads its statistics
                    // from chart.series.
                    chart.series = series
                    renderStatistics(meanHr, rangeHr, hrv, rmssd, sdnn, pnn50, meanRr, rrCount, packets, quality)
                }
            }
        }
        // The initial render fills the captions, chart labels and statistics before the first
        // projection arrives.
        renderLanguage(meanHr, rangeHr, hrv, rmssd, sdnn, pnn50, meanRr, rrCount, packets, quality)
    }

    // Removing the listener before cancelling stops locale changes from reaching a disposed view.
    override fun dispose() {
        languageListener?.let(I18n.localeProperty::removeListener)
        cancel()
    }

    // A null value shows an em dash. With an English locale, 72.345 and "bpm" give "72.3 bpm"; the
    // decimal separator follows I18n.locale.
    private fun formatNumber(value: Double?, unit: String): String =
        value?.let { String.format(I18n.locale, "%.1f %s", it, unit) } ?: "—"

    private fun createLabel(key: String): Label = Label().apply { i18nText(key) }

    private fun createMetric(parent: FlowPane, key: String): Label {
        val value = Label("—").apply { style = "-fx-font-size: 22px; -fx-font-weight: bold;" }
        parent.children += VBox(5.0, createLabel(key), value).apply {
            prefWidth = 155.0
            padding = Insets(10.0)
            style = "-fx-background-color: -lot-color-surface-raised; -fx-background-radius: 6;"
        }
        return value
    }

    private fun renderStatistics(
        meanHr: Label, rangeHr: Label, hrv: Label, rmssd: Label, sdnn: Label, pnn50: Label,
        meanRr: Label, rrCount: Label, packets: Label, quality: Label,
    ) {
        val stats = chart.series.statistics
        meanHr.text = formatNumber(stats.meanBpm, "bpm")
        // Only minBpm is checked for null. Example: 58.4 and 91.6 format as "58–92 bpm".
        rangeHr.text = stats.minBpm?.let { String.format(I18n.locale, "%.0f–%.0f bpm", it, stats.maxBpm) } ?: "—"
        // The HRV score is shown as is against a scale of 100, for example "64 / 100".
        hrv.text = stats.hrvScore?.let { "$it / 100" } ?: "—"
        rmssd.text = formatNumber(stats.rmssdMillis, "ms")
        sdnn.text = formatNumber(stats.sdnnMillis, "ms")
        pnn50.text = formatNumber(stats.pnn50, "%")
        meanRr.text = formatNumber(stats.meanRrMillis, "ms")
        rrCount.text = stats.rrCount.toString()
        packets.text = stats.packetCount.toString()
        // Quality, used heart-rate count, adjacent RR pairs and excluded RR count are joined into
        // one line with middle dots.
        quality.text = "${dayTradingString("dayTrading.stats.quality")}: ${dayTradingString(stats.signalQuality.labelKey)} · " +
            "${dayTradingString("dayTrading.stats.usedHr")}: ${stats.heartRateCount} · " +
            "${dayTradingString("dayTrading.stats.pairs")}: ${stats.adjacentRrPairs} · " +
            "${dayTradingString("dayTrading.stats.excluded")}: ${stats.excludedRrCount}"
        // This is built from the label texts just written, so it must come after them.
        chart.accessibleText = buildString {
            append(dayTradingString("dayTrading.stats.meanHr")).append(": ").append(meanHr.text)
            append("; ").append(dayTradingString("dayTrading.stats.hrvScore")).append(": ").append(hrv.text)
            append("; ").append(dayTradingString("dayTrading.stats.rmssd")).append(": ").append(rmssd.text)
            append("; ").append(quality.text)
        }
    }

    private fun renderLanguage(
        meanHr: Label, rangeHr: Label, hrv: Label, rmssd: Label, sdnn: Label, pnn50: Label,
        meanRr: Label, rrCount: Label, packets: Label, quality: Label,
    ) {
        // The chart's axis and empty-state texts are localized. The statistics are then
        // re-rendered because their quality line embeds translated strings.
        chart.labels = HeartRateChartLabels(
            heartRate = dayTradingString("dayTrading.chart.hr"),
            hrv = dayTradingString("dayTrading.chart.hrv"),
            emptyHeartRate = dayTradingString("dayTrading.chart.emptyHr"),
            emptyHrv = dayTradingString("dayTrading.chart.emptyHrv"),
        )
        renderStatistics(meanHr, rangeHr, hrv, rmssd, sdnn, pnn50, meanRr, rrCount, packets, quality)
    }

    // The input snapshot for one calculation. Its data-class equality over all four fields decides
    // what distinctUntilChanged drops.
    private data class Projection(
        val batches: List<HeartRateRecordingBatch>,
        val recording: String?,
        val window: HeartRateWindow,
        val end: Long,
    )
}
