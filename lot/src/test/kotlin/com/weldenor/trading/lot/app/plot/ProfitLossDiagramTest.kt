/*
 * Draws the P&L diagram onto a 600 by 400 offscreen Skia raster surface, once with a single put
 * leg and once with no legs. A test passes when no exception escapes. Both run inside onFx, so
 * ProfitLossDiagram is built, updated and drawn on the FX application thread.
 */
package com.weldenor.trading.lot.app.plot

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import org.jetbrains.skia.Surface
import kotlin.test.Test
import kotlin.time.Duration.Companion.days

/** The P&L diagram drawn onto a Skia raster, on a machine that may lack its Helvetica Neue font. */
class ProfitLossDiagramTest {

    @Test
    fun `a short put's diagram is drawn`() {
        val surface = Surface.makeRasterN32Premul(600, 400)
        val data = PnLDiagramData(
            underlyingPrice = 100.0,
            options = listOf(PnLDiagramData.OptionLeg(95.0, Right.PUT, now() + 30.days, -1.0, 2.0, 2.0)),
        )
        onFx {
            val diagram = ProfitLossDiagram()
            diagram.updateDiagramData(data)
            diagram.draw(surface.canvas, 600f, 400f)
        }
    }

    @Test
    fun `a diagram without options says so`() {
        val surface = Surface.makeRasterN32Premul(600, 400)
        onFx {
            val diagram = ProfitLossDiagram()
            // Only the underlying price is given; options stays at its default.
            diagram.updateDiagramData(PnLDiagramData(underlyingPrice = 100.0))
            diagram.draw(surface.canvas, 600f, 400f)
        }
    }
}
