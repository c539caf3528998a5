/*
 * Computes where an equity chart's axes, ticks and labels go on a canvas of a given size: a time X
 * axis in epoch seconds and a profit-and-loss Y axis. compute first reserves the bottom band for
 * time labels and the top inset. It then builds the Y axis, whose widest label sets the left
 * offset, and the width that is left goes to the time axis. Time ticks are snapped to calendar
 * boundaries in one fixed display zone, and value ticks use a 1-2-5 step. The only state is the
 * constant zone and month names, so calls are independent and can come in any order.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.layout.TimeAxisLayout
import com.weldenor.trading.lot.app.plot.layout.YAxisLayout
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.Month
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.MonthNames
import kotlinx.datetime.format.char
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Pure function object that computes the equity curve layout from data objects and a canvas size.
 */
object EquityCurveLayoutCalculator {

    // Time axis ticks and labels are aligned to this zone.
    private val displayZone = TimeZone.of("America/New_York")

    /**
     * Month names for MONTH tick labels; with the two-digit year, a tick on 1 March 2024 reads
     * "Mär 24".
     */
    private val germanShortMonths = MonthNames(
        listOf(
            "Jan", "Feb", "Mär", "Apr", "Mai", "Jun",
            "Jul", "Aug", "Sep", "Okt", "Nov", "Dez",
        ),
    )

    /**
     * @param maskValues When true, Y-axis tick labels are left empty and the offset
     *   is reduced to a minimum (just padding + tick length). The X-axis is unaffected.
     */
    fun compute(
        timeRange: LongRange,
        pnlRange: ClosedRange<Double>,
        currency: String?,
        height: Float,
        width: Float,
        theme: ChartTheme,
        maskValues: Boolean = false,
    ): EquityCurveLayout {
        // A zero or negative canvas gives empty axes at a zero origin, and no text is measured.
        if (width <= 0f || height <= 0f) {
            return EquityCurveLayout(
                xAxis = TimeAxisLayout(emptyList(), emptyList(), 0f),
                yAxis = YAxisLayout(emptyList(), emptyList(), 0f),
                originX = 0f,
                originY = 0f,
            )
        }

        // The bottom band must be known before the Y axis is built, because the Y axis takes it
        // out of its available height.
        val xAxisOffsetFromBottom = computeXAxisOffsetFromBottom(theme)
        // When masking, the currency is dropped here so it neither enlarges the top inset nor
        // widens the Y label column.
        val unitLabelForMeasurement = if (maskValues) null else currency
        val plotInsetTop = computePlotInsetTop(theme, unitLabelForMeasurement)
        val yAxisLayout = computeYAxisLayout(
            pnlRange, height, theme, xAxisOffsetFromBottom, plotInsetTop,
            unitLabelForMeasurement, maskValues,
        )
        // The left offset depends on the measured Y labels, so the Y axis has to be laid out
        // before the time axis can be given its width.
        val plotOriginX = yAxisLayout.offsetLeft
        // Y is measured from the canvas top, so the X axis line sits one bottom band above the
        // canvas bottom.
        val plotOriginY = height - xAxisOffsetFromBottom
        val plotWidth = width - plotOriginX
        val xAxisLayout = computeTimeAxisLayout(timeRange, plotWidth, theme)

        // plotTop is capped at half of originY, so at least half the height above the axis stays
        // for the curve; for example, originY 40 with an inset of 30 gives plotTop 20.
        return EquityCurveLayout(
            xAxis = xAxisLayout,
            yAxis = yAxisLayout,
            originX = plotOriginX,
            originY = plotOriginY,
            plotTop = minOf(plotInsetTop, plotOriginY / 2),
        )
    }

    /**
     * The effective plot inset top is at least [ChartTheme.plotInsetTop], but
     * grows when a unit label is present so the label text fits.
     */
    private fun computePlotInsetTop(theme: ChartTheme, unitLabel: String?): Float {
        // With a unit label the inset grows to fit it; for example, label height 14 and padding 4
        // need 22, which is used only if it exceeds the theme inset.
        if (unitLabel == null) return theme.plotInsetTop
        val metrics = theme.axisLabelFont.metrics
        val labelHeight = metrics.descent - metrics.ascent
        return maxOf(theme.plotInsetTop, labelHeight + 2 * theme.axisLabelPadding)
    }

    // ========== X-Axis ==========

    private fun computeXAxisOffsetFromBottom(theme: ChartTheme): Float {
        // Ascent is negative, so descent minus ascent is the full line height; for example, ascent
        // -11, descent 3, padding 4 and tick 5 give 14 + 8 + 5 = 27.
        val metrics = theme.axisLabelFont.metrics
        val labelHeight = metrics.descent - metrics.ascent
        return labelHeight + 2 * theme.axisLabelPadding + theme.tickLength
    }

    private fun computeTimeAxisLayout(
        timeRange: LongRange,
        plotWidth: Float,
        theme: ChartTheme,
    ): TimeAxisLayout {
        val paint = theme.axisPaint
        val font = theme.axisLabelFont
        val metrics = font.metrics
        val labelHeight = metrics.descent - metrics.ascent
        // Same formula as computeXAxisOffsetFromBottom; the two must stay identical so the labels
        // fit the band that compute reserved.
        val offsetFromBottom = labelHeight + 2 * theme.axisLabelPadding + theme.tickLength

        // The range holds epoch seconds, so the duration is in seconds.
        val durationSeconds = timeRange.last - timeRange.first
        // A single instant or a reversed range gets one tick at the range start, labelled in the
        // DAY format.
        if (durationSeconds <= 0) {
            val instant = Instant.fromEpochSeconds(timeRange.first)
            val label = formatInstant(instant, TimeInterval.DAY)
            return TimeAxisLayout(
                ticks = listOf(timeRange.first),
                labels = listOf(label),
                offsetBottom = offsetFromBottom,
            )
        }

        val selectedInterval = selectInterval(durationSeconds, plotWidth, theme)
        val tickValues = generateTicks(timeRange, selectedInterval)
        // This happens when no boundary falls inside the range; for example, 10:20 to 10:50 with
        // HOUR ticks contains no full hour.
        if (tickValues.isEmpty()) {
            return TimeAxisLayout(emptyList(), emptyList(), offsetFromBottom)
        }
        val formatter = selectFormatter(selectedInterval)
        // Labels are converted in the same zone that the ticks were rounded in, so each label
        // shows the boundary exactly.
        val tickLabels = tickValues.map { epoch ->
            val instant = Instant.fromEpochSeconds(epoch)
            val dt = instant.toLocalDateTime(displayZone)
            formatter.format(dt)
        }

        return TimeAxisLayout(tickValues, tickLabels, offsetFromBottom)
    }

    /**
     * Select the time interval for the axis ticks based on the total duration
     * of the range.
     */
    private fun selectInterval(
        durationSeconds: Long,
        plotWidth: Float,
        theme: ChartTheme,
    ): TimeInterval {
        val font = theme.axisLabelFont
        val paint = theme.axisPaint
        val labelWidth = font.measureText("31.12.24", paint).width
        val minSpacing = labelWidth * 1.5f
        val maxLabels = (plotWidth / minSpacing).toInt().coerceAtLeast(2)

        // Only the duration in days picks the interval: for example, 3 days gives DAY, 45 days
        // gives WEEK and 400 days gives YEAR.
        val durationDays = durationSeconds.toDouble() / 86400.0

        return when {
            durationDays <= 1 -> TimeInterval.HOUR
            durationDays <= 7 -> TimeInterval.DAY
            durationDays <= 60 -> TimeInterval.WEEK
            durationDays <= 365 -> TimeInterval.MONTH
            else -> TimeInterval.YEAR
        }
    }

    private fun generateTicks(
        timeRange: LongRange,
        interval: TimeInterval,
    ): List<Long> {
        val ticks = mutableListOf<Long>()
        val startInstant = Instant.fromEpochSeconds(timeRange.first)
        // Rounding goes down, to the boundary at or before the range start.
        var currentInstant = roundToInterval(startInstant, interval)

        // Ensure first tick is not before range start
        if (currentInstant.epochSeconds < timeRange.first) {
            // One step forward gives the first boundary inside the range; for example, a start of
            // 10:20 with HOUR rounds to 10:00 and moves on to 11:00.
            currentInstant = advanceToNextInterval(currentInstant, interval)
        }

        // The end is inclusive, so a boundary exactly at the last second still gets a tick.
        while (currentInstant.epochSeconds <= timeRange.last) {
            ticks.add(currentInstant.epochSeconds)
            currentInstant = advanceToNextInterval(currentInstant, interval)
        }

        return ticks
    }

    /**
     * Floors the instant to the start of its hour, day, ISO week, month or year in the display
     * zone.
     */
    private fun roundToInterval(instant: Instant, interval: TimeInterval): Instant {
        val ldt = instant.toLocalDateTime(displayZone)
        val date = ldt.date
        return when (interval) {
            TimeInterval.HOUR ->
                LocalDateTime(date, LocalTime(ldt.hour, 0)).toInstant(displayZone)
            TimeInterval.DAY ->
                date.atStartOfDayIn(displayZone)
            TimeInterval.WEEK -> {
                // ISO numbers run from Monday = 1 to Sunday = 7, so a Thursday (4) steps back 3
                // days to Monday.
                val daysFromMonday = date.dayOfWeek.isoDayNumber - 1
                val monday = date.minus(daysFromMonday, DateTimeUnit.DAY)
                monday.atStartOfDayIn(displayZone)
            }
            TimeInterval.MONTH ->
                LocalDate(date.year, date.month, 1).atStartOfDayIn(displayZone)
            TimeInterval.YEAR ->
                LocalDate(date.year, Month.JANUARY, 1)
                    .atStartOfDayIn(displayZone)
        }
    }

    /**
     * Calendar-aware addition in the display zone: a DAY step across a daylight-saving change
     * lasts 23 or 25 hours, and a MONTH step from the 1st lands on the next 1st.
     */
    private fun advanceToNextInterval(instant: Instant, interval: TimeInterval): Instant {
        return when (interval) {
            TimeInterval.HOUR -> instant.plus(1, DateTimeUnit.HOUR, displayZone)
            TimeInterval.DAY -> instant.plus(1, DateTimeUnit.DAY, displayZone)
            TimeInterval.WEEK -> instant.plus(1, DateTimeUnit.WEEK, displayZone)
            TimeInterval.MONTH -> instant.plus(1, DateTimeUnit.MONTH, displayZone)
            TimeInterval.YEAR -> instant.plus(1, DateTimeUnit.YEAR, displayZone)
        }
    }

    /**
     * DAY and WEEK share the zero-padded day.month form, such as "07.03"; HOUR gives "09:00".
     */
    private fun selectFormatter(interval: TimeInterval): DateTimeFormat<LocalDateTime> =
        when (interval) {
            TimeInterval.HOUR -> LocalDateTime.Format {
                hour(); char(':'); minute()
            }
            TimeInterval.DAY -> LocalDateTime.Format {
                day(); char('.'); monthNumber()
            }
            TimeInterval.WEEK -> LocalDateTime.Format {
                day(); char('.'); monthNumber()
            }
            TimeInterval.MONTH -> LocalDateTime.Format {
                monthName(germanShortMonths); char(' '); yearTwoDigits(2000)
            }
            TimeInterval.YEAR -> LocalDateTime.Format {
                year()
            }
        }

    /**
     * Used only for the single-tick case of a zero-length or reversed range.
     */
    private fun formatInstant(instant: Instant, interval: TimeInterval): String {
        val dt = instant.toLocalDateTime(displayZone)
        return selectFormatter(interval).format(dt)
    }

    // ========== Y-Axis ==========

    /**
     * @param maskValues When true, tick labels are replaced with empty strings
     *   so no monetary values are exposed. The offset is still reserved for tick
     *   marks so the gridlines and curve stay positioned correctly.
     */
    private fun computeYAxisLayout(
        yRange: ClosedRange<Double>,
        height: Float,
        theme: ChartTheme,
        xAxisOffsetFromBottom: Float,
        plotInsetTop: Float,
        unitLabel: String?,
        maskValues: Boolean,
    ): YAxisLayout {
        val font = theme.axisLabelFont
        val metrics = font.metrics
        val labelHeight = metrics.descent - metrics.ascent

        // Compute max ticks from available height
        val availableHeight = (height - xAxisOffsetFromBottom - plotInsetTop).coerceAtLeast(0f)
        // For example, an available height of 300, a label height of 14 and a spacing factor of 2
        // give floor(300 / 28) = 10 labels; never fewer than 2.
        val maxLabels = floor(
            availableHeight / (labelHeight * theme.minLabelSpacingFactor),
        ).toInt().coerceAtLeast(2)

        val range = yRange.endInclusive - yRange.start
        // A zero or negative range falls back to a step of 1.0.
        val step = niceTickStep(range, maxLabels)

        // The first tick is the smallest multiple of step at or above the start; for example,
        // start -137, end 180 and step 50 give -100, then floor(280 / 50) + 1 = 6 ticks up to 150.
        val firstTick = ceil(yRange.start / step) * step
        val tickCount = floor((yRange.endInclusive - firstTick) / step).toInt() + 1
        val tickValues = List(tickCount) { firstTick + it * step }

        if (maskValues) {
            // Hide all tick labels — no monetary values exposed.
            // Keep tick marks so gridlines and plot area remain readable.
            val maskedLabels = tickValues.map { "" }
            // The masked column drops the label width and keeps only padding and tick length, so
            // the plot widens to the left.
            val maskedOffset = 2 * theme.axisLabelPadding + theme.tickLength
            return YAxisLayout(
                ticks = tickValues,
                labels = maskedLabels,
                offsetLeft = maskedOffset,
                unitLabel = null, // mask the unit label too
            )
        }

        // For example, step 0.05 gives floor(log10) = -2, so two decimals; step 50 gives 0.
        val decimalPlaces = decimalPlacesForStep(step)
        // String.format uses the JVM default locale, so the decimal separator follows it.
        val format = "%." + decimalPlaces + "f"
        val tickLabels = tickValues.map { value -> format.format(value) }

        // Measure the widest label (including unit label if present)
        val labelsToMeasure = tickLabels + listOfNotNull(unitLabel)
        var maxLabelWidth = 0f
        labelsToMeasure.forEach { label ->
            val w = theme.axisLabelFont.measureText(label, theme.axisPaint).width
            if (w > maxLabelWidth) maxLabelWidth = w
        }

        val effectiveLabelWidth = maxLabelWidth
        val offsetLeft = 2 * theme.axisLabelPadding + effectiveLabelWidth + theme.tickLength

        return YAxisLayout(tickValues, tickLabels, offsetLeft, unitLabel)
    }

    /**
     * Compute a visually pleasing tick increment (1, 2 or 5 times a power of ten)
     * that yields roughly [targetTicks] tick marks for the given [range].
     */
    private fun niceTickStep(range: Double, targetTicks: Int): Double {
        // Guards the logarithm against zero or negative input.
        if (range <= 0.0 || targetTicks <= 0) return 1.0
        // For example, range 280 with a target of 10 gives rawStep 28, magnitude 10 and residual
        // 2.8, which becomes 2, so the step is 20.
        val rawStep = range / targetTicks
        val magnitude = 10.0.pow(floor(log10(rawStep)))
        val residual = rawStep / magnitude
        val niceResidual = when {
            // The cut points round the residual to a nearby 1, 2, 5 or 10, so the actual tick
            // count can differ somewhat from the target.
            residual < 1.5 -> 1.0
            residual < 3.0 -> 2.0
            residual < 7.0 -> 5.0
            else -> 10.0
        }
        return niceResidual * magnitude
    }

    /**
     * Determine the number of decimal places needed to display values
     * at the given step size without ugly rounding artifacts.
     */
    private fun decimalPlacesForStep(step: Double): Int {
        if (step <= 0.0 || step.isNaN() || step.isInfinite()) return 0
        // Clamped to 0..6, so any step of 1 or more uses no decimals.
        val orderOfMagnitude = -floor(log10(step)).toInt()
        return orderOfMagnitude.coerceIn(0, 6)
    }
}
