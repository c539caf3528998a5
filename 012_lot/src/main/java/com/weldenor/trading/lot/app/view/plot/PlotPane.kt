/*
 * Shows a live profit-and-loss chart for an underlying and a set of option legs. The constructor
 * seeds a MutableStateFlow of PnLDiagramData from its arguments, then launches coroutines that
 * fold incoming underlying and option prices into that flow with update. Another coroutine takes
 * the flow through a one-second throttle, gives each snapshot to the view model and repaints the
 * chart on the FX thread. The chart, its renderers and its interaction handler all share that one
 * view model, and dispose cancels the scope that owns every coroutine.
 */
package com.weldenor.trading.lot.app.view.plot

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.javafx.dsl.addButton
import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.PnLChartNode
import com.weldenor.trading.lot.app.plot.PnLDiagramData
import com.weldenor.trading.lot.app.plot.PnLDiagramData.OptionLeg
import com.weldenor.trading.lot.app.plot.PnLViewModel
import com.weldenor.trading.lot.app.plot.interaction.PnLInteractionHandler
import com.weldenor.trading.lot.app.plot.renderer.BackgroundRenderer
import com.weldenor.trading.lot.app.plot.renderer.CrosshairRenderer
import com.weldenor.trading.lot.app.plot.renderer.CurveStyle
import com.weldenor.trading.lot.app.plot.renderer.PnLCurveRenderer
import com.weldenor.trading.lot.app.plot.renderer.PnLDiagramRenderer
import com.weldenor.trading.lot.app.plot.renderer.PnLRenderer
import com.weldenor.trading.lot.app.plot.renderer.SpotLineRenderer
import com.weldenor.trading.lot.app.plot.renderer.XAxisRenderer
import com.weldenor.trading.lot.app.plot.renderer.YAxisRenderer
import com.weldenor.trading.lot.app.plot.renderer.ZeroLineRenderer
import com.weldenor.trading.lot.app.plot.renderer.addDiagram
import com.weldenor.trading.lot.app.view.helper.CloseableView
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.util.coroutine.fx
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.tbee.javafx.scene.layout.MigPane

/**
 * In underlying, the first element selects the price feed, the second becomes spotStrike and the
 * third becomes curve. In legs, each option is followed by a quantity, stored as thetaPnlShift,
 * and a volatility, stored as implV.
 */
class PlotPane(
    back: () -> Unit,
    underlying: Triple<Underlying, Double, Double?>,
    legs: List<Triple<Option, Double, Double>>,
) : MigPane("fill", "[grow][][][]"), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default + catchWithLogging()), CloseableView {
    private val chart: PnLChartNode
    /**
     * Concurrent writers go through update, which retries on contention, so a spot tick and an
     * option tick landing together do not overwrite each other.
     */
    val data: MutableStateFlow<PnLDiagramData>
    private val viewModel: PnLViewModel

    /**
     * Cancelling the scope stops the price collectors and the repaint loop together. SupervisorJob
     * keeps one failing child from cancelling its siblings.
     */
    override fun dispose() {
        cancel()
    }

    init {
        val (_, strike, iv) = underlying
        // Each leg starts with currentPrice 0.0 and keeps it until its first price update arrives.
        data = MutableStateFlow(
            PnLDiagramData(
                curve = iv,
                spotStrike = strike,
                options = legs.map { (option, quantity, volatility) ->
                    OptionLeg(
                        strike = option.strike.toDouble(),
                        right = option.right,
                        expiration = option.expirationTimestamp,
                        thetaPnlShift = quantity,
                        implV = volatility,
                        currentPrice = 0.0,
                    )
                },
            )
        )
        // This is only the initial snapshot; the throttled collector replaces viewModel.data
        // later.
        viewModel = PnLViewModel(data = data.value, theme = ChartTheme())
        launch {
            // Without a healthy market the coroutine simply ends, and currentSpotPrice keeps
            // whatever value PnLDiagramData starts with.
            ConnectionManager.healthyMarket?.run {
                prices.getUnderlyingPriceFlow(underlying.first).collect { update ->
                    data.update { state -> state.copy(currentSpotPrice = update.price.toDouble()) }
                }
            } ?: return@launch
        }
        // One coroutine per leg, so each option has its own price subscription.
        legs.forEach { leg ->
            launch {
                val (option, _, _) = leg
                val strike = option.strike.toDouble()
                val right = option.right
                val expiration = option.expirationTimestamp
                ConnectionManager.healthyMarket?.run {
                    prices.getOptionPriceFlow(leg.first).collect { update ->
                        data.update { state ->
                            state.copy(
                            options = state.options.map {
                                // Legs are matched by contract rather than by position or
                                // quantity. For example, a +1 and a -1 leg on the same call at
                                // strike 100 with the same expiration both get every price for
                                // that call.
                                if (it.strike == strike && it.right == right && it.expiration == expiration) {
                                    it.copy(currentPrice = update.price.toDouble())
                                } else it
                            }
                            )
                        }
                    }
                } ?: return@launch
            }
        }

        launch {
            // Bursts of ticks are collapsed before repainting. The repaint is posted through fx
            // because JavaFX nodes must be touched on the FX thread.
            data.throttle(1.seconds).collect {
                viewModel.data = it
                fx {
                    chart.repaint()
                }
            }
        }

        // The "wrap" constraint ends the row, so the chart added below starts on a new row.
        addButton("Back", constraints = "wrap") { setOnAction { back() } }
        // List order is drawing order: each renderer paints over those before it, which is why the
        // crosshair comes last.
        val renderers = listOf<PnLRenderer>(
            // Рисуем фон в первую очередь
            BackgroundRenderer(),
            // Рисуем вторичные элементы поверх фона
            XAxisRenderer(),
            YAxisRenderer(),
            ZeroLineRenderer(),
            // Рисуем расчетные кривые
            PnLCurveRenderer(CurveStyle(color = -1, thickness = 2f), colorIndex = 0.0),
            PnLCurveRenderer(
                CurveStyle(
                    color = 0xFF00FF00.toInt(),
                    thickness = 2f,
                    dashArray = floatArrayOf(6f, 6f)
                ), colorIndex = 0.75
            ),
            PnLCurveRenderer(
                CurveStyle(
                    color = 0xFFFFFF00.toInt(),
                    thickness = 1.5f,
                    dashArray = floatArrayOf(2f, 4f)
                ), colorIndex = 1.0
            ),
            // Рисуем линию текущей цены
            SpotLineRenderer(),
            // Рисуем перекрестие поверх всего
            CrosshairRenderer()
        )

        val chartRenderer = PnLDiagramRenderer(renderers)

        // For each width and height, the chart asks the view model for a fresh state. The handler
        // gets the same viewModel whose data the collector above keeps replacing.
        chart = addDiagram(
            diagramRenderer = chartRenderer,
            createState = { w, h -> viewModel.createState(w, h) },
            interactionHandler = PnLInteractionHandler(viewModel),
            constraints = "grow, push, wrap",
        )
    }
}
