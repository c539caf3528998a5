/*
 * Computes tick values, tick labels and axis margins for a chart of a given pixel size.
 * computeFullLayout first measures the band under the plot for x labels, then lays out the y axis
 * in the height that remains. The widest y label sets the left margin, and that margin narrows the
 * width used for the x axis. Both axes pick tick steps with niceTickStep, which rounds to 1, 2, 5
 * or 10 times a power of ten. decimalPlacesForStep then sets how many decimals each label shows.
 */
package com.weldenor.trading.lot.app.plot.layout

import com.weldenor.trading.lot.app.plot.ChartTheme
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal object DiagramLayoutCalculator {

    /**
     * The band holds one label line, padding above and below it, and one tick length.
     */
    private fun computeXAxisOffsetFromBottom(theme: ChartTheme): Float {
        val labelFontMetrics = theme.axisLabelFont.metrics
        val labelHeight = labelFontMetrics.descent - labelFontMetrics.ascent
        return labelHeight + 2 * theme.axisLabelPadding + theme.tickLength
    }

    fun computeFullLayout(
        xRange: ClosedRange<Double>,
        yRange: ClosedRange<Double>,
        currency: String?,
        height: Float,
        width: Float,
        theme: ChartTheme,
    ): DiagramLayout {
        val xAxisOffsetFromBottom = computeXAxisOffsetFromBottom(theme)

        val yAxisLayout = computeYAxisLayout(
            yRange = yRange,
            height = height,
            theme = theme,
            xAxisOffsetFromBottom = xAxisOffsetFromBottom,
            currency = currency,
        )

        // The y axis is laid out first because its widest label sets the left margin, and that
        // margin shrinks the x plot width.
        val yAxisOffsetFromLeft = yAxisLayout.offsetLeft
        val xAxisLayout = computeXAxisLayout(
            xRange = xRange,
            plotWidth = width - yAxisOffsetFromLeft,
            theme = theme,
        )

        val originX = yAxisOffsetFromLeft
        // The origin sits the bottom band's height above the chart's bottom edge.
        val originY = height - xAxisOffsetFromBottom

        return DiagramLayout(
            xAxis = xAxisLayout,
            yAxis = yAxisLayout,
            originX = originX,
            originY = originY
        )
    }

    private fun computeXAxisLayout(
        xRange: ClosedRange<Double>,
        plotWidth: Float,
        theme: ChartTheme,
    ): XAxisLayout {
        val font = theme.axisLabelFont
        val paint = theme.axisPaint
        val range = xRange.endInclusive - xRange.start
        val metrics = font.metrics
        val textHeight = metrics.descent - metrics.ascent
        // This uses the same formula as computeXAxisOffsetFromBottom, so the x layout's offset
        // matches the band used for originY.
        val offsetBottom = textHeight + 2 * theme.axisLabelPadding + theme.tickLength

        val iMin = floor(xRange.start).toInt()
        val iMax = ceil(xRange.endInclusive).toInt()
        val candidates = listOf(iMin.toString(), iMax.toString(), "0")
        // The maximum label width is estimated from the rounded range ends and "0", before the
        // real tick labels are known.
        val maxLabelW = candidates.fold(font.measureText(candidates[0], paint).width) { acc, s ->
            max(acc, font.measureText(s, paint).width)
        }
        val spacing = max(
            max(maxLabelW, font.measureText("0", paint).width),
            theme.axisLabelPadding * 2f
        )
        val effectiveWidth = max(plotWidth, 1f)
        // n labels of width w with gaps s fit when n*w + (n-1)*s <= width. So with width 300, w 40
        // and s 40, floor(340/80) gives 4.
        val numStepsEstimate = floor((effectiveWidth + spacing) / (maxLabelW + spacing)).toInt()
        // Tick counts are tried from the estimate down to 2, and the first layout without
        // overlapping labels is returned. At least the count 2 is always tried.
        for (n in max(numStepsEstimate, 2) downTo 2) {
            val step = niceTickStep(range, n - 1)
            // first is the smallest multiple of step that is at least the range start. With start
            // 3.2, end 11 and step 2, first is 4 and count is floor(7/2)+1 = 4, giving ticks 4, 6,
            // 8 and 10.
            val first = ceil(xRange.start / step) * step
            val count = floor((xRange.endInclusive - first) / step).toInt() + 1
            val ticks: List<Double> = List(count) { index -> first + index * step }
            val decimalPlaces = decimalPlacesForStep(step)
            val fmt = "%.${decimalPlaces}f"
            val labels = ticks.map { String.format(fmt, it) }
            val xPositions = FloatArray(count) { i -> mapValueToX(xRange, range, plotWidth, ticks[i]) }
            val widths = FloatArray(count) { i -> font.measureText(labels[i], paint).width }
            // Each pair of neighbouring label centres must be apart by half of each label's width
            // plus spacing.
            val fits = (0 until count - 1).all { i ->
                val requiredSpacing = widths[i] / 2f + widths[i + 1] / 2f + spacing
                (xPositions[i + 1] - xPositions[i]) >= requiredSpacing
            }
            if (fits) return XAxisLayout(ticks, labels, offsetBottom)
        }
        // If no tick count fits, only the two range ends are labelled, rounded to whole numbers.
        val ticks = listOf(xRange.start, xRange.endInclusive)
        val labels = listOf(String.format("%.0f", ticks[0]), String.format("%.0f", ticks[1]))
        return XAxisLayout(ticks, labels, offsetBottom)
    }

    private fun computeYAxisLayout(
        yRange: ClosedRange<Double>,
        height: Float,
        theme: ChartTheme,
        xAxisOffsetFromBottom: Float,
        currency: String?
    ): YAxisLayout {
        val font = theme.axisLabelFont
        val labelH = (font.metrics).descent - (font.metrics).ascent
        val availableHeight = max(height - xAxisOffsetFromBottom, 0f)
        // This is how many labels, each label height times the spacing factor tall, fit in the
        // free height. It is never below 2.
        val maxTicks = max(floor(availableHeight / (labelH * theme.minLabelSpacingFactor)).toInt(), 2)
        val step = niceTickStep(yRange.endInclusive - yRange.start, maxTicks)
        val first = ceil(yRange.start / step) * step
        val count = floor((yRange.endInclusive - first) / step).toInt() + 1
        val ticks: List<Double> = List(count) { first + it * step }

        val decimalPlaces = decimalPlacesForStep(step)
        val format = "%.${decimalPlaces}f"
        val rawLabels = ticks.map { value -> String.format(format, value) }

        // The currency replaces the label of the second-to-last positive tick
        val labels: List<String> = if (currency != null && rawLabels.size >= 2) {
            // Only positive ticks are counted. With ticks 0, 5, 10 and 15, the label of 10 becomes
            // the currency. With fewer than two positive ticks the labels stay unchanged.
            val indices = ticks.indices.filter { ticks[it] > 0.0 }
            if (indices.size >= 2) {
                val secondLast = indices[indices.size - 2]
                rawLabels.toMutableList().apply { set(secondLast, currency) }
            } else rawLabels
        } else rawLabels

        val offsetLeft = labels.maxOfOrNull { label ->
            font.measureText(label, theme.axisPaint).width
        } ?: 0f
        // The left margin is the widest label plus padding on both sides plus the tick length.
        return YAxisLayout(ticks, labels, 2 * theme.axisLabelPadding + offsetLeft + theme.tickLength)
    }

    /**
     * The raw step is rounded to a nice value. With range 10 and 4 ticks, raw is 2.5, magnitude is
     * 1, and residual 2.5 becomes 2. Because residuals below 1.5 round down, the result can yield
     * more ticks than the target.
     */
    private fun niceTickStep(range: Double, targetTicks: Int): Double {
        val rawStep = range / targetTicks
        val magnitude = 10.0.pow(floor(log10(rawStep)))
        val residual = rawStep / magnitude
        val niceResidual = when {
            residual < 1.5 -> 1.0
            residual < 3.0 -> 2.0
            residual < 7.0 -> 5.0
            else -> 10.0
        }
        return niceResidual * magnitude
    }

    private fun decimalPlacesForStep(step: Double): Int {
        if (step <= 0.0 || step.isNaN() || step.isInfinite()) return 0
        // Step 0.05 gives floor(-1.30) = -2, so 2 decimals. Step 5 gives 0. The result is clamped
        // to the range 0 to 6.
        val exp = -floor(log10(step)).toInt()
        return min(max(exp, 0), 6)
    }

    /**
     * This maps a value linearly from the range onto 0 to plotWidth pixels.
     */
    private fun mapValueToX(xRange: ClosedRange<Double>, range: Double, plotWidth: Float, value: Double): Float {
        return ((value - xRange.start) / range).toFloat() * plotWidth
    }
}
