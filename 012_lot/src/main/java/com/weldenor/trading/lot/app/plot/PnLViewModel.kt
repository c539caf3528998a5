/*
 * Holds the mutable view state of a PnL chart: the diagram data, the theme, the optional X and Y
 * ranges and the cursor position in pixels. A null range means "automatic", and it is recomputed
 * through PnLCalculator on each use, so resetting a range undoes all panning and zooming on that
 * axis. pan, zoomX and zoomY turn pixel input into data-unit ranges and store them. createState
 * then copies the current values into a PnLDiagramState for drawing, so it must be called again
 * after any change.
 */
package com.weldenor.trading.lot.app.plot

class PnLViewModel(
    var data: PnLDiagramData,
    var theme: ChartTheme = ChartTheme(),
    var xRange: ClosedRange<Double>? = null,
    var yRange: ClosedRange<Double>? = null,
) {
    /**
     * Null means no cursor is shown, and this value is passed unchanged into every state that
     * createState builds.
     */
    private var cursorPixels: CursorPixels? = null

    private companion object {
        /**
         * Zoom limits are measured against the auto span. With an auto X span of 200, zoomX keeps
         * the new span between 2 and 2000.
         */
        const val MIN_SPAN_FRACTION = 0.01 // минимум 1% авто-диапазона
        const val MAX_SPAN_FACTOR   = 10.0 // максимум ×10 авто-диапазона
    }

    /** Создаёт неизменяемое состояние для рендера */
    fun createState(width: Float, height: Float): PnLDiagramState = PnLDiagramState(
        data = data,
        initialXRange = xRange,
        initialYRange = yRange,
        theme = theme,
        width = width,
        height = height,
        cursorPixels = cursorPixels
    )

    /** Панорамирование: dx, dy в пикселях, totalWidth/totalHeight — размеры области в пикселях */
    fun pan(dxPixels: Double, dyPixels: Double, totalWidth: Double, totalHeight: Double) {
        val currentX = xRange ?: PnLCalculator.computeAutoXRange(data)
        // The automatic Y range is estimated for the current X range, so a pan with no Y range set
        // still starts from Y values that fit the visible X window.
        val currentY = yRange ?: PnLCalculator.estimatePnLRange(data, currentX)
        // Pixels become data units through the fraction of the view they cover. A 100 px drag on a
        // 500 px wide view of 0..50 gives dx = 10.
        val dx = dxPixels / totalWidth * (currentX.endInclusive - currentX.start)
        val dy = dyPixels / totalHeight * (currentY.endInclusive - currentY.start)
        xRange = (currentX.start - dx)..(currentX.endInclusive - dx)
        // Y is added while X is subtracted, because screen y grows downward while values grow
        // upward.
        yRange = (currentY.start + dy)..(currentY.endInclusive + dy)
    }

    /** Zoom по X под курсором */
    fun zoomX(factor: Double, mouseX: Double, width: Double) {
        val currentX = xRange ?: PnLCalculator.computeAutoXRange(data)
        val fraction = (mouseX / width).coerceIn(0.0, 1.0)
        // The data value under the cursor. For the range 0..40 with the mouse at a fraction of
        // 0.25, it is 10.
        val mouseValue = currentX.start + fraction * (currentX.endInclusive - currentX.start)
        // Авто-диапазон для ограничений
        val autoRange = PnLCalculator.computeAutoXRange(data)
        val autoSpan = autoRange.endInclusive - autoRange.start
        val currentSpan = currentX.endInclusive - currentX.start
        // A factor above 1 zooms in. A span of 40 with a factor of 2 becomes 20, and the result is
        // then clamped to the auto-span limits.
        val newSpan = (currentSpan / factor).coerceIn(autoSpan * MIN_SPAN_FRACTION, autoSpan * MAX_SPAN_FACTOR)
        // The new range keeps mouseValue at the same screen fraction. Continuing the example: 10 -
        // 0.25*20 = 5 and 10 + 0.75*20 = 25, so the range is 5..25.
        val start = mouseValue - fraction * newSpan
        val end = mouseValue + (1 - fraction) * newSpan
        xRange = start..end
    }

    /** Zoom по Y под курсором */
    fun zoomY(factor: Double, mouseY: Double, height: Double) {
        val currentX = xRange ?: PnLCalculator.computeAutoXRange(data)
        val currentY = yRange ?: PnLCalculator.estimatePnLRange(data, currentX)
        val fraction = (mouseY / height).coerceIn(0.0, 1.0)
        // The fraction is measured from the top, so the value is taken down from endInclusive
        // rather than up from start.
        val mouseValue = currentY.endInclusive - fraction * (currentY.endInclusive - currentY.start)
        // Авто-диапазон для ограничений
        val autoRange = PnLCalculator.estimatePnLRange(data, PnLCalculator.computeAutoXRange(data))
        val autoSpan = autoRange.endInclusive - autoRange.start
        val currentSpan = currentY.endInclusive - currentY.start
        // Both bounds have a floor of 1.0, so a zero or tiny auto span still allows a usable zoom
        // range.
        val newSpan = (currentSpan / factor).coerceIn(
            maxOf(1.0, autoSpan * MIN_SPAN_FRACTION),
            maxOf(1.0, autoSpan * MAX_SPAN_FACTOR)
        )
        // This mirrors the X case with the top edge as the origin: end sits fraction*newSpan above
        // the value under the cursor.
        val end = mouseValue + fraction * newSpan
        val start = mouseValue - (1 - fraction) * newSpan
        yRange = start..end
    }

    /** Сброс диапазона оси X */
    fun resetX() { xRange = null }

    /** Сброс диапазона оси Y */
    fun resetY() { yRange = null }

    fun updateCursor(x: Double, y: Double) {
        cursorPixels = CursorPixels(x, y)
    }

    fun clearCursor() {
        cursorPixels = null
    }
}
