package com.weldenor.trading.lot.app.plot

import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Color
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/**
 * Chart node that displays binomial distribution.
 *
 * The binomial distribution shows P(k) = C(n,k) * p^k * (1-p)^(n-k)
 * for k = 0, 1, 2, ..., n trials
 *
 * Features:
 * - Bar chart of probability mass function
 * - Mean line (n*p) in green
 * - ±1σ lines in orange/yellow
 * - ±2σ lines in red/orange
 * - Statistics display (μ, σ)
 * - Probability axis (y-axis)
 * - Number of successes axis (x-axis)
 */
class BinomialDistributionChartNode : SkiaNode() {
    /**
     * Number of trials (n).
     */
    var trials: Int = 100
        set(value) {
            // At least one trial keeps the k range 0..n non-empty and the PMF defined.
            field = value.coerceAtLeast(1)
            repaint()
        }

    /**
     * Probability of success per trial (p).
     */
    var probability: Double = 0.5
        set(value) {
            // The clamp keeps ln(p) and ln(1 - p) finite in binomialPMF and keeps the variance
            // above zero, so σ and the display window never collapse to nothing.
            field = value.coerceIn(0.001, 0.999)
            repaint()
        }

    // Layout constants
    private val padding = 60f
    private val topPadding = 30f
    private val bottomPadding = 50f

    // Colors
    private val barColor = Color.makeRGB(70, 130, 180)          // Steel blue
    private val meanColor = Color.makeRGB(100, 255, 100)        // Green
    private val sigma1Color = Color.makeRGB(255, 165, 0)        // Orange
    private val sigma2Color = Color.makeRGB(255, 69, 0)         // Red-orange
    private val axisColor = Color.makeRGB(200, 200, 200)        // Light gray
    private val textColor = Color.makeRGB(220, 220, 220)        // Light text
    private val backgroundColor = Color.makeRGB(30, 30, 30)     // Dark background

    // Fonts
    private val labelFont = Font(FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("sans-serif", FontStyle.NORMAL), 11f)
    /**
     * Each font tries Helvetica Neue, then Arial, then the platform default family, then its default sans-serif.
     */
    private val smallFont = Font(FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("sans-serif", FontStyle.NORMAL), 9f)

    override fun draw(canvas: Canvas, width: Float, height: Float) {
        // Clear background
        val bgPaint = Paint().apply { color = backgroundColor }
        canvas.drawRect(Rect(0f, 0f, width, height), bgPaint)

        // Calculate plot area
        val chartLeft = padding
        // The right margin is only half the left one, because the left margin also holds the
        // y-axis labels.
        val chartRight = width - padding / 2
        val chartTop = topPadding
        val chartBottom = height - bottomPadding
        val chartWidth = chartRight - chartLeft
        val chartHeight = chartBottom - chartTop

        // When the view is smaller than the paddings, nothing besides the background is drawn.
        if (chartWidth <= 0 || chartHeight <= 0) return

        // Calculate statistics
        val mean = trials * probability
        val variance = trials * probability * (1 - probability)
        val stdDev = sqrt(variance)

        // k range for display (mean ± 4σ)
        val displayMin = max(0, (mean - 4 * stdDev).toInt())
        // The window is mean ± 4σ, truncated to Int and clipped to 0..n. For example, with n = 100
        // and p = 0.5: μ = 50, σ = 5, so k runs from 30 to 70 and there are 41 bars.
        val displayMax = min(trials, (mean + 4 * stdDev).toInt())
        val displayRange = displayMax - displayMin + 1

        // Calculate maximum probability for scaling
        val probabilities = (displayMin..displayMax).map { k ->
            k to binomialPMF(k, trials, probability)
        }
        // The 1.0 fallback applies only to an empty list and keeps the bar-height division finite.
        val maxProb = probabilities.maxOfOrNull { it.second } ?: 1.0

        // Draw bars for each k value
        val barWidth = chartWidth / displayRange
        // Bars fill 80% of their slot, capped at 30 px. For example, with a 500 px chart and 41
        // slots, each slot is about 12.2 px wide and each bar about 9.8 px.
        val actualBarWidth = (barWidth * 0.8f).coerceAtMost(30f)

        val barPaint = Paint().apply {
            color = barColor
            isAntiAlias = true
        }

        probabilities.forEachIndexed { i, (k, prob) ->
            val barHeight = (prob / maxProb * chartHeight).toFloat()
            // Bar i sits at the centre of its slot, at offset i + 0.5. kToScreen and the x-axis
            // ticks use the same + 0.5 shift, so lines and labels for a given k line up with that
            // k's bar.
            val barCenterX = chartLeft + (i + 0.5f) * barWidth
            val barLeft = barCenterX - actualBarWidth / 2
            val barTop = chartBottom - barHeight

            canvas.drawRect(
                Rect(barLeft, barTop, barLeft + actualBarWidth, chartBottom),
                barPaint
            )
        }

        // Draw statistical lines (mean, ±1σ, ±2σ)
        drawSigmaLines(canvas, chartLeft, chartTop, chartBottom, chartWidth, displayMin, displayRange, mean, stdDev)

        // Draw axes
        drawAxes(canvas, chartLeft, chartRight, chartTop, chartBottom, displayMin, displayMax, maxProb)

        // Draw legend with statistics
        drawLegend(canvas, width, mean, stdDev)
    }

    /**
     * Draw statistical lines: mean, ±1σ, ±2σ
     */
    private fun drawSigmaLines(
        canvas: Canvas,
        chartLeft: Float,
        chartTop: Float,
        chartBottom: Float,
        chartWidth: Float,
        displayMin: Int,
        displayRange: Int,
        mean: Double,
        stdDev: Double
    ) {
        /**
         * Convert k value to x-screen coordinate.
         * Respects the actual chart width and position for consistency with bars and axis.
         */
        fun kToScreen(k: Double): Float {
            // For example, with displayMin = 30, displayRange = 41 and k = 50, the result is (20.5
            // / 41) = 0.5, which places the mean line at the middle of the chart.
            val normalizedK = (k - displayMin + 0.5) / displayRange  // 0 to 1
            return chartLeft + (normalizedK * chartWidth).toFloat()
        }

        val labelPaint = Paint().apply {
            color = textColor
            isAntiAlias = true
        }

        // Mean line
        val xMean = kToScreen(mean)
        val meanPaint = Paint().apply {
            color = meanColor
            strokeWidth = 2f
            isAntiAlias = true
        }
        canvas.drawLine(xMean, chartTop, xMean, chartBottom, meanPaint)

        // ±1σ lines
        val sigma1Paint = Paint().apply {
            color = sigma1Color
            strokeWidth = 2f
            isAntiAlias = true
        }
        val x1SigmaLeft = kToScreen(mean - stdDev)
        val x1SigmaRight = kToScreen(mean + stdDev)

        // A σ line is drawn only when it falls within the displayed k window, so it never lands
        // left of the y-axis.
        if (mean - stdDev >= displayMin) {
            canvas.drawLine(x1SigmaLeft, chartTop, x1SigmaLeft, chartBottom, sigma1Paint)
        }
        // The upper bound is displayMin + displayRange, which equals displayMax + 1.
        if (mean + stdDev <= displayMin + displayRange) {
            canvas.drawLine(x1SigmaRight, chartTop, x1SigmaRight, chartBottom, sigma1Paint)
        }

        // ±2σ lines
        val sigma2Paint = Paint().apply {
            color = sigma2Color
            strokeWidth = 2f
            isAntiAlias = true
        }
        val x2SigmaLeft = kToScreen(mean - 2 * stdDev)
        val x2SigmaRight = kToScreen(mean + 2 * stdDev)

        if (mean - 2 * stdDev >= displayMin) {
            canvas.drawLine(x2SigmaLeft, chartTop, x2SigmaLeft, chartBottom, sigma2Paint)
        }
        if (mean + 2 * stdDev <= displayMin + displayRange) {
            canvas.drawLine(x2SigmaRight, chartTop, x2SigmaRight, chartBottom, sigma2Paint)
        }

        // Label for mean
        val labelY = chartBottom + 12
        canvas.drawString("μ", xMean - 4, labelY, smallFont, labelPaint)
    }

    /**
     * Draw x and y axes with labels and tick marks
     */
    private fun drawAxes(
        canvas: Canvas,
        chartLeft: Float,
        chartRight: Float,
        chartTop: Float,
        chartBottom: Float,
        displayMin: Int,
        displayMax: Int,
        maxProb: Double
    ) {
        val axisPaint = Paint().apply {
            color = axisColor
            strokeWidth = 1f
            isAntiAlias = true
        }
        val labelPaint = Paint().apply {
            color = textColor
            isAntiAlias = true
        }

        // X-axis (k values)
        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, axisPaint)
        // Y-axis (probability)
        canvas.drawLine(chartLeft, chartTop, chartLeft, chartBottom, axisPaint)

        val chartWidth = chartRight - chartLeft
        val displayRange = displayMax - displayMin + 1

        // X-axis labels (k values)
        val tickStep = when {
            displayRange <= 20 -> 1
            displayRange <= 50 -> 5
            displayRange <= 100 -> 10
            displayRange <= 200 -> 20
            else -> 50
        }

        // Ticks start at displayMin, so the labelled k values are displayMin plus multiples of
        // tickStep, not round numbers.
        for (k in displayMin..displayMax step tickStep) {
            val relativePos = (k - displayMin + 0.5f) / displayRange
            val x = chartLeft + relativePos * chartWidth
            // Tick mark
            canvas.drawLine(x, chartBottom, x, chartBottom + 5, axisPaint)
            // Label
            val valueStr = k.toString()
            val textBounds = smallFont.measureText(valueStr, labelPaint)
            canvas.drawString(
                valueStr,
                x - textBounds.width / 2,
                chartBottom + 20,
                smallFont,
                labelPaint
            )
        }

        // Y-axis labels (probability as %)
        val yTickCount = 4
        for (i in 0..yTickCount) {
            // There are five ticks at 0, 25, 50, 75 and 100% of the chart height. Because bars are
            // scaled to maxProb, the top label equals the tallest bar's probability, not 100%.
            val y = chartBottom - (i * (chartBottom - chartTop) / yTickCount)
            val prob = i * maxProb / yTickCount
            // Tick mark
            canvas.drawLine(chartLeft - 5, y, chartLeft, y, axisPaint)
            // Label
            val valueStr = "%.1f%%".format(prob * 100)
            val textBounds = smallFont.measureText(valueStr, labelPaint)
            canvas.drawString(
                valueStr,
                chartLeft - textBounds.width - 8,
                y + 4,
                smallFont,
                labelPaint
            )
        }

        // Axis labels
        canvas.drawString(
            "Anzahl Erfolge (k)",
            chartLeft + chartWidth / 2 - 40,
            chartBottom + 38,
            labelFont,
            labelPaint
        )
    }

    /**
     * Draw legend with statistics and sigma markers
     */
    private fun drawLegend(canvas: Canvas, width: Float, mean: Double, stdDev: Double) {
        val legendPaint = Paint().apply {
            color = textColor
            isAntiAlias = true
        }

        val startX = 10f
        val yPos = 15f

        // Statistics display
        val statsText = "μ = %.2f, σ = %.2f".format(mean, stdDev)
        canvas.drawString(statsText, startX, yPos, labelFont, legendPaint)

        // The legend uses fixed pixel offsets that assume the statistics text and each label fit
        // in the space before the next marker. Longer text would overlap.
        var xPos = startX + 150f

        // Mean marker
        val meanPaint = Paint().apply { color = meanColor }
        canvas.drawRect(Rect(xPos, yPos - 8, xPos + 12, yPos), meanPaint)
        xPos += 16f
        canvas.drawString("μ", xPos, yPos, labelFont, legendPaint)

        xPos += 30f
        // ±1σ marker
        val sigma1Paint = Paint().apply { color = sigma1Color }
        canvas.drawRect(Rect(xPos, yPos - 8, xPos + 12, yPos), sigma1Paint)
        xPos += 16f
        // The 68.3% and 95.4% figures are the normal-distribution coverage for ±1σ and ±2σ. For
        // the binomial they are approximate.
        canvas.drawString("±1σ (68.3%)", xPos, yPos, labelFont, legendPaint)

        xPos += 80f
        // ±2σ marker
        val sigma2Paint = Paint().apply { color = sigma2Color }
        canvas.drawRect(Rect(xPos, yPos - 8, xPos + 12, yPos), sigma2Paint)
        xPos += 16f
        canvas.drawString("±2σ (95.4%)", xPos, yPos, labelFont, legendPaint)
    }

    /**
     * Calculate binomial probability mass function.
     * Uses logarithms for numerical stability.
     *
     * P(X = k) = C(n,k) * p^k * (1-p)^(n-k)
     */
    private fun binomialPMF(k: Int, n: Int, p: Double): Double {
        // k outside 0..n has zero probability, which also keeps n - k non-negative in the log
        // terms.
        if (k < 0 || k > n) return 0.0

        // Use logarithms to avoid numerical overflow/underflow
        val logCoeff = logBinomialCoefficient(n, k)
        // Summing logs avoids computing the huge coefficient C(n,k) and the tiny powers p^k and
        // (1-p)^(n-k) directly, where they would overflow or underflow a Double for large n. Only
        // the final exp is taken, and it yields a value in 0..1.
        val logProb = logCoeff + k * ln(p) + (n - k) * ln(1 - p)

        return kotlin.math.exp(logProb)
    }

    /**
     * Calculate log of binomial coefficient: ln(C(n,k))
     */
    private fun logBinomialCoefficient(n: Int, k: Int): Double {
        // C(n,k) = n! / (k! * (n-k)!)
        // ln(C(n,k)) = sum over i < k of ln(n - i) - ln(i + 1)

        if (k == 0 || k == n) return 0.0
        // C(n,1) = C(n,n-1) = n, so this skips the loop.
        if (k == 1 || k == n - 1) return ln(n.toDouble())

        var result = 0.0
        for (i in 0 until k) {
            // This sums ln((n - i) / (i + 1)) over k terms. For example, with n = 5 and k = 2:
            // ln(5/1) + ln(4/2) = ln 10, and C(5,2) = 10.
            result += ln((n - i).toDouble()) - ln((i + 1).toDouble())
        }
        return result
    }
}
