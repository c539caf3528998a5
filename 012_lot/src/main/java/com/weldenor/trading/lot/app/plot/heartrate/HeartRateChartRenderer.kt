/*
 * Draws a two-panel time chart onto a Skia canvas, with heart rate on top and HRV below, both
 * using one horizontal time mapping from the series start to end. Each render call clears the
 * canvas and gives each panel a padded value range with rounded gridlines. It then draws each
 * point list as a polyline that breaks wherever the segment changes, and adds time labels along
 * the bottom. When the cursor x lies inside the plot, it also draws a crosshair with a tag showing
 * the nearest readings. Paints are reused fields whose colors are reset per panel on every call.
 */
package com.weldenor.trading.lot.app.plot.heartrate

import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.view.daytrading.HeartRatePoint
import com.weldenor.trading.lot.app.view.daytrading.HeartRateSeries
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Rect

/** Draws heart rate and HRV panels over a shared time axis, with an optional crosshair readout. */
class HeartRateChartRenderer(private val theme: ChartTheme = ChartTheme()) {
    private val titleFont = Font(ChartTheme.plexSansTypeface, 13f)
    private val linePaint = Paint().apply { mode = PaintMode.STROKE; strokeWidth = 1.7f; isAntiAlias = true }
    private val textPaint = Paint().apply { isAntiAlias = true }
    private val dotPaint = Paint().apply { isAntiAlias = true }
    /**
     * Starts as null, so the first render always builds the three lateinit formatters before
     * anything reads them.
     */
    private var formatZone: ZoneId? = null
    private lateinit var minuteFormat: DateTimeFormatter
    private lateinit var secondFormat: DateTimeFormatter
    private lateinit var cursorFormat: DateTimeFormatter

    internal fun render(
        canvas: Canvas,
        width: Float,
        height: Float,
        data: HeartRateSeries,
        labels: HeartRateChartLabels,
        zone: ZoneId,
        cursorX: Float? = null,
    ) {
        // Formatters are rebuilt only when the zone differs from the last call's.
        if (zone != formatZone) {
            formatZone = zone
            minuteFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
            secondFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone)
            cursorFormat = DateTimeFormatter.ofPattern("HH:mm:ss z").withZone(zone)
        }

        canvas.clear(theme.backgroundColor)
        // The clear comes before this guard, so a too-small or zero-length chart still leaves a
        // blank background; the span check also keeps x() from dividing by zero.
        if (width < 180f || height < 180f || data.endMillis <= data.startMillis) return

        val left = 58f
        val right = width - 18f
        // Splits the height left above the 28px label band into halves; for a height of 400,
        // middle is 186, giving panels at 30..170 and 216..370.
        val middle = (height - 28f) / 2
        val panels = listOf(
            Panel(30f, middle - 16f, labels.heartRate, labels.emptyHeartRate, data.heartRate, 0xFF00FDA3.toInt(), 40.0..140.0),
            Panel(middle + 30f, height - 30f, labels.hrv, labels.emptyHrv, data.hrv, 0xFFD6E4DF.toInt(), 0.0..100.0),
        )
        val span = (data.endMillis - data.startMillis).toDouble()
        val timeTicks = timeTicks(data.startMillis, data.endMillis, right - left)
        // Spans of two minutes or less, or ticks off whole minutes, use seconds, since minute
        // labels would repeat.
        val timeFormat = if (span <= 120_000 || timeTicks.any { it % 60_000L != 0L }) secondFormat else minuteFormat

        // Maps startMillis to left and endMillis to right, linearly.
        fun x(t: Long): Float = left + ((t - data.startMillis) / span * (right - left)).toFloat()
        // Inverted so larger values sit higher: range.start lands on panel.bottom and
        // range.endInclusive on panel.top.
        fun y(panel: Panel, range: ClosedRange<Double>, value: Double): Float =
            panel.bottom - ((value - range.start) / (range.endInclusive - range.start) * (panel.bottom - panel.top)).toFloat()

        panels.forEach { panel ->
            textPaint.color = panel.color
            canvas.drawString(panel.title, left, panel.top - 12f, titleFont, textPaint)
            val range = valueRange(panel.points, panel.fallback)
            // About one gridline per 40px of panel height, at least 2; a 140px panel asks for 3.
            numericTicks(range, (((panel.bottom - panel.top) / 40f).toInt()).coerceAtLeast(2)).forEach { value ->
                val yy = y(panel, range, value)
                canvas.drawLine(left, yy, right, yy, theme.gridPaint)
                val label = "%.0f".format(value)
                val labelWidth = theme.axisLabelFont.measureText(label, theme.axisLabelPaint).width
                canvas.drawString(label, left - labelWidth - theme.axisLabelPadding, yy + 3f, theme.axisLabelFont, theme.axisLabelPaint)
            }
            timeTicks.forEach { t -> canvas.drawLine(x(t), panel.top, x(t), panel.bottom, theme.gridXPaint) }
            if (panel.points.isEmpty()) {
                val emptyWidth = theme.axisLabelFont.measureText(panel.empty, theme.axisLabelPaint).width
                // The empty-data message is skipped if it is wider than the plot.
                if (emptyWidth <= right - left) {
                    canvas.drawString(
                        panel.empty,
                        left + (right - left - emptyWidth) / 2,
                        (panel.top + panel.bottom) / 2,
                        theme.axisLabelFont,
                        theme.axisLabelPaint,
                    )
                }
                // Leaves before save(), so the save/restore pair below stays balanced.
                return@forEach
            }

            canvas.save()
            // The clip reaches 2px past the right, top and bottom edges so strokes and dots on the
            // border aren't cut off.
            canvas.clipRect(Rect(left, panel.top - 2, right + 2, panel.bottom + 2))
            linePaint.color = panel.color
            PathBuilder().use { builder ->
                var previous: HeartRatePoint? = null
                // A point whose segment differs from the previous point's starts a new subpath
                // with moveTo, so separate segments are never joined by a line.
                panel.points.forEach { point ->
                    if (previous?.segment != point.segment) builder.moveTo(x(point.atMillis), y(panel, range, point.value))
                    else builder.lineTo(x(point.atMillis), y(panel, range, point.value))
                    previous = point
                }
                builder.detach().use { canvas.drawPath(it, linePaint) }
            }
            dotPaint.color = panel.color
            // A dot marks the first point of each segment, which keeps single-point segments
            // visible.
            panel.points.forEachIndexed { index, point ->
                if (index == 0 || point.segment != panel.points[index - 1].segment) {
                    canvas.drawCircle(x(point.atMillis), y(panel, range, point.value), 2f, dotPaint)
                }
            }
            canvas.restore()
        }

        timeTicks.forEach { t ->
            val label = timeFormat.format(Instant.ofEpochMilli(t))
            val labelWidth = theme.axisLabelFont.measureText(label, theme.axisLabelPaint).width
            canvas.drawString(label, (x(t) - labelWidth / 2f).coerceIn(0f, width - labelWidth), height - 9f, theme.axisLabelFont, theme.axisLabelPaint)
        }

        if (cursorX != null && cursorX in left..right) {
            // Inverts x(): the cursor's fraction of the plot width, times the span, added to
            // startMillis.
            val t = data.startMillis + (((cursorX - left) / (right - left)) * span).toLong()
            panels.forEach { panel -> canvas.drawLine(cursorX, panel.top, cursorX, panel.bottom, theme.crosshairPaint) }
            // A missing reading within 10 seconds shows a dash instead of a number.
            val hr = data.heartRate.nearest(t)?.let { "%.0f bpm".format(it.value) } ?: "— bpm"
            val hrv = data.hrv.nearest(t)?.let { "%.1f ms".format(it.value) } ?: "— ms"
            val lines = listOf(cursorFormat.format(Instant.ofEpochMilli(t)), "$hr  ·  $hrv")
            val w = lines.maxOf { theme.axisLabelFont.measureText(it, theme.crosshairLabelTextPaint).width } + 16
            // The tag sits 12px right of the cursor, clamped inside the plot; if it is wider than
            // the plot, the upper bound falls back to left and the tag pins there.
            val tagLeft = (cursorX + 12).coerceIn(left, (right - w).coerceAtLeast(left))
            // A 40px-tall tag placed 8px below the top of the heart rate panel.
            val rect = Rect(tagLeft, panels[0].top + 8, tagLeft + w, panels[0].top + 48)
            canvas.drawRect(rect, theme.crosshairLabelBackgroundPaint)
            canvas.drawRect(rect, theme.crosshairLabelBorderPaint)
            lines.forEachIndexed { index, line -> canvas.drawString(line, tagLeft + 8, rect.top + 15 + index * 15, theme.axisLabelFont, theme.crosshairLabelTextPaint) }
        }
    }

    /**
     * Pixel bounds, texts, points and color for one panel; fallback is the value range used when
     * points is empty.
     */
    private data class Panel(val top: Float, val bottom: Float, val title: String, val empty: String, val points: List<HeartRatePoint>, val color: Int, val fallback: ClosedRange<Double>)

    /**
     * Linear scan for the point closest in time; null if the list is empty or the closest point is
     * 10 seconds or more away.
     */
    private fun List<HeartRatePoint>.nearest(at: Long): HeartRatePoint? =
        minByOrNull { abs(it.atMillis - at) }?.takeIf { abs(it.atMillis - at) < 10_000L }

    /**
     * Pads by 12% of the spread, at least 5, and never goes below 0. Values 60..110 give padding 6
     * and range 54..116; a single value of 70 gives 65..75. The minimum padding guarantees a
     * nonzero width for numericTicks' log10.
     */
    private fun valueRange(points: List<HeartRatePoint>, fallback: ClosedRange<Double>): ClosedRange<Double> {
        val min = points.minOfOrNull { it.value } ?: return fallback
        val max = points.maxOf { it.value }
        val padding = maxOf((max - min) * 0.12, 5.0)
        return maxOf(0.0, min - padding)..(max + padding)
    }

    /**
     * Chooses a 1-2-5 step near width/count and lists its multiples inside the range. For 54..116
     * with count 3, raw is 20.67, power is 10 and normalized is 2.07, so the step is 50 and the
     * only tick is 100.
     */
    private fun numericTicks(range: ClosedRange<Double>, count: Int): List<Double> {
        val raw = (range.endInclusive - range.start) / count
        val power = 10.0.pow(floor(log10(raw)))
        val normalized = raw / power
        val step = power * when { normalized <= 1 -> 1; normalized <= 2 -> 2; normalized <= 5 -> 5; else -> 10 }
        val first = ceil(range.start / step) * step
        return List((floor((range.endInclusive - first) / step).toInt() + 1).coerceAtLeast(0)) { first + it * step }
    }

    /**
     * Aims for one tick per 90px, at least 2, taking the smallest listed step that is at least the
     * raw step, or one hour beyond that. For a ten-minute span over 600px, the target is 6 and the
     * raw step is 100s, giving 2-minute ticks.
     */
    private fun timeTicks(start: Long, end: Long, width: Float): List<Long> {
        val target = (width / 90f).toInt().coerceAtLeast(2)
        val rawStep = (end - start) / target
        val step = listOf(5_000L, 10_000L, 15_000L, 30_000L, 60_000L, 120_000L, 300_000L, 600_000L, 900_000L, 1_800_000L, 3_600_000L)
            .firstOrNull { it >= rawStep } ?: 3_600_000L
        // Rounds start up to the next multiple of step, counted from the epoch, so ticks fall on
        // whole step boundaries.
        val first = Math.floorDiv(start + step - 1, step) * step
        return generateSequence(first) { it + step }.takeWhile { it <= end }.toList()
    }
}
