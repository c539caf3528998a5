/*
 * Simulates many account-balance paths over a fixed number of trades and draws them, with
 * percentile bands, on a Skia canvas. Every public setter clamps its value and reruns
 * runSimulation, which rebuilds paths and the five percentile arrays and then calls repaint; draw
 * only reads that state. Each trade is a win, breakeven or loss chosen by probability, sized by a
 * fixed or balance-relative risk times an R multiple from calculateDistributedValue. draw derives
 * the y range from every path, then layers grid, reference lines, up to 200 paths, percentile
 * lines, axes and legend in that order.
 */
package com.weldenor.trading.lot.app.plot

import java.util.Random
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Color
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Rect

class MonteCarloChartNode : SkiaNode() {
    /**
     * Each setter in this group stores a clamped value and at once reruns the whole simulation, so
     * assigning several properties in a row simulates once per assignment; for example
     * numberOfPortfolios = 5000 is stored as 2000.
     */
    var initialPortfolio: Double = 10000.0
        set(value) { field = value.coerceAtLeast(1.0); runSimulation() }
    var numberOfPortfolios: Int = 500
        set(value) { field = value.coerceIn(10, 2000); runSimulation() }
    var tradesPerPortfolio: Int = 100
        set(value) { field = value.coerceIn(10, 1000); runSimulation() }
    /**
     * winProbability and breakevenProbability are clamped separately, so their sum can exceed 1;
     * the outcome draw in runSimulation then never reaches the loss branch.
     */
    var winProbability: Double = 0.40
        set(value) { field = value.coerceIn(0.0, 1.0); runSimulation() }
    var breakevenProbability: Double = 0.10
        set(value) { field = value.coerceIn(0.0, 1.0); runSimulation() }
    /**
     * Loss share is whatever the other two leave, floored at 0; defaults give 1 - 0.40 - 0.10 =
     * 0.50.
     */
    val lossProbability: Double get() = (1.0 - winProbability - breakevenProbability).coerceAtLeast(0.0)

    var riskMode: RiskMode = RiskMode.ABSOLUTE
        set(value) { field = value; runSimulation() }
    /**
     * Read as a currency amount in ABSOLUTE mode and as a percent of the current balance in
     * PERCENTAGE mode.
     */
    var riskValue: Double = 100.0
        set(value) { field = value.coerceAtLeast(0.01); runSimulation() }
    /**
     * Relative spread: with baseRisk 100, riskStdDev 0.2 and a Gaussian draw of 1.5, the trade
     * risks 100 + 1.5 * 0.2 * 100 = 130.
     */
    var riskStdDev: Double = 0.0
        set(value) { field = value.coerceAtLeast(0.0); runSimulation() }

    /**
     * Centre of the win multiple in R; losses are always centred on 1R.
     */
    var winMultiple: Double = 2.0
        set(value) { field = value.coerceAtLeast(0.1); runSimulation() }
    var winDistribution: DistributionType = DistributionType.NORMAL
        set(value) { field = value; runSimulation() }
    var winStdDev: Double = 0.5
        set(value) { field = value.coerceAtLeast(0.0); runSimulation() }

    var lossDistribution: DistributionType = DistributionType.NORMAL
        set(value) { field = value; runSimulation() }
    var lossStdDev: Double = 0.2
        set(value) { field = value.coerceAtLeast(0.0); runSimulation() }

    /**
     * One array per portfolio, each of length tradesPerPortfolio + 1, with index 0 holding the
     * starting balance.
     */
    private var paths: List<DoubleArray> = emptyList()
    /**
     * Rows 0 to 4 hold the 5th, 25th, 50th, 75th and 95th percentile balance at each trade index.
     */
    private var percentiles: Array<DoubleArray> = arrayOf()

    private val padding = 70f
    private val topPadding = 30f
    private val bottomPadding = 40f
    private val rightPadding = 20f

    private val pathColor = Color.makeARGB(70, 100, 150, 255)
    private val medianColor = Color.makeRGB(255, 255, 100)
    private val percentile25Color = Color.makeRGB(100, 200, 100)
    private val percentile5Color = Color.makeRGB(255, 100, 100)
    private val axisColor = Color.makeRGB(200, 200, 200)
    private val textColor = Color.makeRGB(220, 220, 220)
    private val backgroundColor = Color.makeRGB(30, 30, 30)
    private val gridColor = Color.makeARGB(50, 200, 200, 200)
    private val zeroLineColor = Color.makeARGB(100, 255, 255, 255)
    /**
     * Tries the families in order and takes the first non-null typeface; if all four lookups
     * return null, null is what Font receives.
     */
    private val labelFont = Font(FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL) ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL) ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL) ?: FontMgr.default.matchFamilyStyle("sans-serif", FontStyle.NORMAL), 11f)
    private val smallFont = Font(FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL) ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL) ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL) ?: FontMgr.default.matchFamilyStyle("sans-serif", FontStyle.NORMAL), 9f)

    /**
     * Unseeded and shared by the simulation and calculateDistributedValue, so two runs with
     * identical settings produce different paths.
     */
    private val random = Random()

    /**
     * This block must stay below the property declarations: initializers run in source order, and
     * runSimulation needs random and the defaults already set. Initial values do not pass through
     * the setters.
     */
    init {
        runSimulation()
    }

    /**
     * Replaces paths and percentiles completely on every call; nothing from a previous run is
     * kept.
     */
    private fun runSimulation() {
        val allPaths = mutableListOf<DoubleArray>()
        for (sim in 0 until numberOfPortfolios) {
            val path = DoubleArray(tradesPerPortfolio + 1)
            // Balances are not stopped at zero, so a path can keep trading below 0.
            path[0] = initialPortfolio
            for (t in 1..tradesPerPortfolio) {
                val currentPortfolio = path[t - 1]
                val baseRisk = when (riskMode) {
                    RiskMode.ABSOLUTE -> riskValue
                    // For example, a balance of 10000 with riskValue 1 risks 100, and the amount
                    // shrinks or grows with the balance.
                    RiskMode.PERCENTAGE -> currentPortfolio * riskValue / 100.0
                }
                // Noise is proportional to baseRisk, and the floor of 0.01 keeps a large negative
                // draw from turning the risk negative.
                val actualRisk = if (riskStdDev > 0) (baseRisk + random.nextGaussian() * riskStdDev * baseRisk).coerceAtLeast(0.01) else baseRisk
                // This local shadows the Random field; its initializer still reads the field,
                // because the new name is only in scope after this line.
                val random = random.nextDouble()
                // With win 0.40 and breakeven 0.10, a draw of 0.45 is a breakeven and a draw of
                // 0.70 is a loss.
                val tradeResult = when {
                    random < winProbability -> {
                        val winR = calculateDistributedValue(winMultiple, winStdDev, winDistribution, true)
                        actualRisk * winR
                    }
                    random < winProbability + breakevenProbability -> 0.0
                    else -> {
                        val lossR = calculateDistributedValue(1.0, lossStdDev, lossDistribution, false)
                        -actualRisk * lossR
                    }
                }
                path[t] = currentPortfolio + tradeResult
            }
            allPaths.add(path)
        }
        paths = allPaths
        // Sized from the current tradesPerPortfolio, which the drawing loops also use; the two
        // stay in step because every setter reruns this method.
        percentiles = Array(5) { DoubleArray(tradesPerPortfolio + 1) }

        for (t in 0..tradesPerPortfolio) {
            // The percentile index is floor(n * p), clamped into range. With 500 portfolios this
            // gives 25, 125, 250, 375 and 475; with 10 it gives 0, 2, 5, 7 and 9.
            val valuesAtT = allPaths.map { it[t] }.sorted()
            percentiles[0][t] = valuesAtT[(numberOfPortfolios * 0.05).toInt().coerceIn(0, numberOfPortfolios - 1)]
            percentiles[1][t] = valuesAtT[(numberOfPortfolios * 0.25).toInt().coerceIn(0, numberOfPortfolios - 1)]
            percentiles[2][t] = valuesAtT[(numberOfPortfolios * 0.50).toInt().coerceIn(0, numberOfPortfolios - 1)]
            percentiles[3][t] = valuesAtT[(numberOfPortfolios * 0.75).toInt().coerceIn(0, numberOfPortfolios - 1)]
            percentiles[4][t] = valuesAtT[(numberOfPortfolios * 0.95).toInt().coerceIn(0, numberOfPortfolios - 1)]
        }
        repaint()
    }

    /**
     * Returns baseValue unchanged when stdDev is 0. Otherwise the sample is floored at 0, so a win
     * multiple never turns into a loss and a loss multiple never into a gain.
     */
    private fun calculateDistributedValue(baseValue: Double, stdDev: Double, distribution: DistributionType, positive: Boolean): Double {
        if (stdDev <= 0) return baseValue
        return when (distribution) {
            // Spread is uniform on [baseValue - stdDev, baseValue + stdDev].
            DistributionType.UNIFORM -> baseValue + (random.nextDouble() * 2 - 1) * stdDev
            DistributionType.NORMAL -> baseValue + random.nextGaussian() * stdDev
            DistributionType.STUDENT_T -> {
                // Student's t sample: normal divided by sqrt(chi-squared / df)
                val df = 4
                val normal = random.nextGaussian()
                var chi2 = 0.0
                for (i in 0 until df) { val z = random.nextGaussian(); chi2 += z * z }
                // With 4 degrees of freedom this has heavier tails than NORMAL, so extreme
                // multiples occur more often at the same stdDev.
                val t = normal / sqrt(chi2 / df)
                baseValue + t * stdDev
            }
            // This case and the next add only a non-negative deviation, so samples never fall
            // below baseValue.
            DistributionType.HALF_NORMAL_RIGHT -> baseValue + abs(random.nextGaussian()) * stdDev
            DistributionType.TRUNCATED_LEFT -> baseValue + abs(random.nextGaussian()) * stdDev
        }.coerceAtLeast(0.0)
    }

    override fun draw(canvas: Canvas, width: Float, height: Float) {
        val bgPaint = Paint().apply { color = backgroundColor }
        canvas.drawRect(Rect.makeWH(width, height), bgPaint)

        val chartLeft = padding
        val chartRight = width - rightPadding
        val chartTop = topPadding
        val chartBottom = height - bottomPadding
        val chartWidth = chartRight - chartLeft
        val chartHeight = chartBottom - chartTop

        // On a too-small area or with no data, only the background is painted.
        if (chartWidth <= 0 || chartHeight <= 0 || paths.isEmpty()) return

        // The range covers every path, not only the drawn subset, so the axis does not move when a
        // redraw picks different paths.
        val allValues = mutableListOf<Double>()
        for (path in paths) allValues.addAll(path.toList())
        val yMin = allValues.minOrNull() ?: 0.0
        val yMax = allValues.maxOrNull() ?: 1.0
        val yRange = yMax - yMin
        // Adds 5% headroom on each side; a range of 8000 to 12000 is displayed as 7800 to 12200.
        val yPadding = yRange * 0.05
        val displayYMin = yMin - yPadding
        val displayYMax = yMax + yPadding

        // For example, trade 50 of 100 on a 600-pixel-wide chart lands 300 pixels right of
        // chartLeft.
        fun xToScreen(t: Int) = chartLeft + (t.toFloat() / tradesPerPortfolio.toFloat()) * chartWidth
        // Screen y grows downward, so larger balances are subtracted further from chartBottom.
        fun yToScreen(v: Double) = chartBottom - ((v - displayYMin) / (displayYMax - displayYMin) * chartHeight).toFloat()

        drawGrid(canvas, chartLeft, chartRight, chartTop, chartBottom)

        // Reference line at the starting balance, to show at a glance which paths ended above or
        // below it.
        val startLineY = yToScreen(initialPortfolio)
        val startLinePaint = Paint().apply { color = zeroLineColor; strokeWidth = 1f; isAntiAlias = true }
        canvas.drawLine(chartLeft, startLineY, chartRight, startLineY, startLinePaint)

        // The zero line is drawn only when the displayed range actually spans 0.
        if (displayYMin <= 0 && displayYMax >= 0) {
            val zeroY = yToScreen(0.0)
            val zeroLinePaint = Paint().apply { color = Color.makeARGB(150, 255, 100, 100); strokeWidth = 1.5f; isAntiAlias = true }
            canvas.drawLine(chartLeft, zeroY, chartRight, zeroY, zeroLinePaint)
        }

        val pathPaint = Paint().apply { color = pathColor; strokeWidth = 1f; isAntiAlias = true; mode = PaintMode.STROKE }
        // The subset is reshuffled on every draw, so repaints can show different paths; the
        // percentile lines always reflect all portfolios.
        val pathsToShow = if (paths.size > 200) paths.shuffled().take(200) else paths

        for (path in pathsToShow) {
            for (t in 1..tradesPerPortfolio) {
                canvas.drawLine(xToScreen(t - 1), yToScreen(path[t - 1]), xToScreen(t), yToScreen(path[t]), pathPaint)
            }
        }

        // Drawn after the paths so the bands sit on top, and before the axes so tick labels stay
        // readable.
        drawPercentileLines(canvas, { t -> xToScreen(t) }, { v -> yToScreen(v) })
        drawAxes(canvas, chartLeft, chartRight, chartTop, chartBottom, displayYMin, displayYMax)
        drawLegend(canvas, width)
    }

    private fun drawGrid(canvas: Canvas, chartLeft: Float, chartRight: Float, chartTop: Float, chartBottom: Float) {
        val gridPaint = Paint().apply { color = gridColor; strokeWidth = 1f; isAntiAlias = true }
        for (i in 0..5) {
            // The grid always splits the area into five equal bands, regardless of the y tick
            // values, so gridlines need not line up with the labelled ticks.
            val y = chartBottom - i * (chartBottom - chartTop) / 5
            canvas.drawLine(chartLeft, y, chartRight, y, gridPaint)
            val x = chartLeft + i * (chartRight - chartLeft) / 5
            canvas.drawLine(x, chartTop, x, chartBottom, gridPaint)
        }
    }

    private fun drawPercentileLines(canvas: Canvas, xToScreen: (Int) -> Float, yToScreen: (Double) -> Float) {
        val p5Paint = Paint().apply { color = percentile5Color; strokeWidth = 2f; isAntiAlias = true; mode = PaintMode.STROKE }
        val p25Paint = Paint().apply { color = percentile25Color; strokeWidth = 2f; isAntiAlias = true; mode = PaintMode.STROKE }
        val medianPaint = Paint().apply { color = medianColor; strokeWidth = 3f; isAntiAlias = true; mode = PaintMode.STROKE }

        // The 5th and 95th lines share one paint, as do the 25th and 75th; the median is drawn
        // last and thickest so it stays on top.
        for (t in 1..tradesPerPortfolio) {
            canvas.drawLine(xToScreen(t - 1), yToScreen(percentiles[0][t - 1]), xToScreen(t), yToScreen(percentiles[0][t]), p5Paint)
            canvas.drawLine(xToScreen(t - 1), yToScreen(percentiles[4][t - 1]), xToScreen(t), yToScreen(percentiles[4][t]), p5Paint)
            canvas.drawLine(xToScreen(t - 1), yToScreen(percentiles[1][t - 1]), xToScreen(t), yToScreen(percentiles[1][t]), p25Paint)
            canvas.drawLine(xToScreen(t - 1), yToScreen(percentiles[3][t - 1]), xToScreen(t), yToScreen(percentiles[3][t]), p25Paint)
            canvas.drawLine(xToScreen(t - 1), yToScreen(percentiles[2][t - 1]), xToScreen(t), yToScreen(percentiles[2][t]), medianPaint)
        }
    }

    private fun drawAxes(canvas: Canvas, chartLeft: Float, chartRight: Float, chartTop: Float, chartBottom: Float, yMin: Double, yMax: Double) {
        val axisPaint = Paint().apply { color = axisColor; strokeWidth = 1f; isAntiAlias = true }
        val labelPaint = Paint().apply { color = textColor; isAntiAlias = true }

        canvas.drawLine(chartLeft, chartBottom, chartRight, chartBottom, axisPaint)
        canvas.drawLine(chartLeft, chartTop, chartLeft, chartBottom, axisPaint)

        for (i in 0..5) {
            val x = chartLeft + i * (chartRight - chartLeft) / 5
            // Uses integer division: 100 trades give labels 0, 20, … 100, while 33 trades give 0,
            // 6, 13, 19, 26 and 33.
            val trade = (i * tradesPerPortfolio / 5)
            canvas.drawLine(x, chartBottom, x, chartBottom + 5f, axisPaint)
            val text = trade.toString()
            val metrics = smallFont.measureText(text, labelPaint)
            canvas.drawString(text, x - metrics.width / 2, chartBottom + 18f, smallFont, labelPaint)
        }

        val yTicks = calculateNiceTicks(yMin, yMax, 5)
        val chartHeight = chartBottom - chartTop
        for (tickValue in yTicks) {
            // Mirrors yToScreen in draw, because the yMin and yMax passed in are the padded
            // display bounds.
            val y = chartBottom - ((tickValue - yMin) / (yMax - yMin) * chartHeight).toFloat()
            canvas.drawLine(chartLeft - 5f, y, chartLeft, y, axisPaint)
            val text = formatValue(tickValue)
            val metrics = smallFont.measureText(text, labelPaint)
            canvas.drawString(text, chartLeft - metrics.width - 8f, y + 4f, smallFont, labelPaint)
        }

        canvas.drawString("Trade #", chartLeft + (chartRight - chartLeft) / 2 - 20f, chartBottom + 32f, labelFont, labelPaint)
    }

    /**
     * Worked example: for 7800 to 12200, the rough step 880 has magnitude 100, and the normalized
     * 8.8 rounds up to 10, giving a step of 1000. Candidates run from 7000 to 13000, and only 8000
     * through 12000 lie inside, giving five ticks.
     */
    private fun calculateNiceTicks(min: Double, max: Double, targetCount: Int): List<Double> {
        val range = max - min
        if (range <= 0) return listOf(min)
        val roughStep = range / targetCount
        val magnitude = 10.0.pow(floor(log10(roughStep)))
        val normalizedStep = roughStep / magnitude
        val niceStep = when { normalizedStep <= 1 -> 1.0; normalizedStep <= 2 -> 2.0; normalizedStep <= 5 -> 5.0; else -> 10.0 } * magnitude
        val niceMin = floor(min / niceStep) * niceStep
        val niceMax = ceil(max / niceStep) * niceStep
        val ticks = mutableListOf<Double>()
        var current = niceMin
        while (current <= niceMax) { if (current >= min && current <= max) ticks.add(current); current += niceStep }
        return ticks
    }

    private fun drawLegend(canvas: Canvas, width: Float) {
        val legendPaint = Paint().apply { color = textColor; isAntiAlias = true }
        var y = 15f
        var x = 10f
        // Expected value in R, using mean multiples only: defaults give 0.40 * 2 - 0.50 * 1 =
        // 0.30R. Breakeven trades contribute nothing.
        val ev = winProbability * winMultiple - lossProbability
        canvas.drawString("EV: ${String.format("%.2fR", ev)}", x, y, labelFont, legendPaint)
        // Legend spacing uses fixed pixel offsets, not measured text widths, so longer strings can
        // overlap the next item.
        x += 80f
        canvas.drawString("W:${"%.0f".format(winProbability*100)}% B:${"%.0f".format(breakevenProbability*100)}% L:${"%.0f".format(lossProbability*100)}%", x, y, labelFont, legendPaint)
        x += 130f
        val medianPaint = Paint().apply { color = medianColor }
        canvas.drawRect(Rect(x, y - 8f, x + 15f, y - 4f), medianPaint)
        x += 18f
        canvas.drawString("50%", x, y, smallFont, legendPaint)
        x += 30f
        val p25Paint = Paint().apply { color = percentile25Color }
        canvas.drawRect(Rect(x, y - 8f, x + 15f, y - 4f), p25Paint)
        x += 18f
        canvas.drawString("25/75%", x, y, smallFont, legendPaint)
        x += 45f
        val p5Paint = Paint().apply { color = percentile5Color }
        canvas.drawRect(Rect(x, y - 8f, x + 15f, y - 4f), p5Paint)
        x += 18f
        canvas.drawString("5/95%", x, y, smallFont, legendPaint)
    }

    /**
     * For example, 12500 becomes "12.5K" and 2340000 becomes "2.3M". Negative values fall to the
     * last branch, so -1500 prints as "-1500.00". Formatting uses the default locale's decimal
     * separator.
     */
    private fun formatValue(value: Double): String = when {
        value >= 1_000_000 -> "${"%.1f".format(value / 1_000_000)}M"
        value >= 1_000 -> "${"%.1f".format(value / 1_000)}K"
        value >= 100 -> "%.0f".format(value)
        value >= 10 -> "%.1f".format(value)
        else -> "%.2f".format(value)
    }
}
