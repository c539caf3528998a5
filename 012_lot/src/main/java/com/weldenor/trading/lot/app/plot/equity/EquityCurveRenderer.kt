/*
 * Paints the equity chart by running a fixed stack of layer renderers over one snapshot, with
 * every layer drawing onto the same Skia canvas. EquityCurveRenderer is itself an EquityRenderer,
 * so a whole stack can be passed wherever a single layer is expected. The companion builds the
 * standard stack: default picks one of two colours from a positive/negative flag, withColor
 * accepts any packed colour, and both give that colour to the curve-line layer with fill enabled
 * at a fixed opacity.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.equity.renderer.EquityBackgroundRenderer
import com.weldenor.trading.lot.app.plot.equity.renderer.EquityCrosshairRenderer
import com.weldenor.trading.lot.app.plot.equity.renderer.EquityCurveLineRenderer
import com.weldenor.trading.lot.app.plot.equity.renderer.EquityGridRenderer
import com.weldenor.trading.lot.app.plot.equity.renderer.EquityYAxisRenderer
import com.weldenor.trading.lot.app.plot.equity.renderer.EquityZeroLineRenderer
import com.weldenor.trading.lot.app.plot.equity.renderer.TimeAxisRenderer
import com.weldenor.trading.lot.app.plot.renderer.CurveStyle
import org.jetbrains.skia.Canvas

class EquityCurveRenderer(
    private val renderers: List<EquityRenderer>
) : EquityRenderer {
    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        // Layers draw in list order, so later entries paint over earlier ones: the background goes
        // first and the crosshair last, on top.
        renderers.forEach { it.render(canvas, state) }
    }

    companion object {
        /**
         * The hex literal is too large for Int and so is a Long; toInt keeps its low 32 bits as
         * the packed colour value.
         */
        private const val COLOR_POSITIVE = 0xFF00AB6E.toInt()
        private const val COLOR_NEGATIVE = 0xFFE81A50.toInt()
        private const val FILL_OPACITY = 0.16f

        fun default(isPositive: Boolean = true): EquityCurveRenderer {
            val lineColor = if (isPositive) COLOR_POSITIVE else COLOR_NEGATIVE
            val fillStyle = CurveStyle(
                color = lineColor,
                strokeWidth = 2.0f
            )

            return EquityCurveRenderer(
                renderers = listOf(
                    EquityBackgroundRenderer(),
                    EquityGridRenderer(),
                    EquityZeroLineRenderer(),
                    EquityCurveLineRenderer(fillStyle, true, FILL_OPACITY),
                    EquityYAxisRenderer(),
                    TimeAxisRenderer(),
                    EquityCrosshairRenderer()
                )
            )
        }

        /**
         * Builds the same layer order as default. A change to one list has to be copied to the
         * other, or the two kinds of chart will differ.
         */
        fun withColor(color: Int): EquityCurveRenderer {
            val fillStyle = CurveStyle(
                color = color,
                strokeWidth = 2.0f
            )
            return EquityCurveRenderer(
                renderers = listOf(
                    EquityBackgroundRenderer(),
                    EquityGridRenderer(),
                    EquityZeroLineRenderer(),
                    EquityCurveLineRenderer(fillStyle, fillEnabled = true, fillOpacity = FILL_OPACITY),
                    EquityYAxisRenderer(),
                    TimeAxisRenderer(),
                    EquityCrosshairRenderer()
                )
            )
        }
    }
}
