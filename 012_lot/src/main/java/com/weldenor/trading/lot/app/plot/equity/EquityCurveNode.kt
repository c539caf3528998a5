package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.SkiaNode
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import com.weldenor.trading.lot.app.plot.interaction.ResizeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import org.jetbrains.skia.Canvas

/**
 * JavaFX Node for rendering equity curve with line, area fill, zero line, and PnL labels.
 *
 * Accepts a pre-computed [EquityCurveState]. [snapshot] produces an
 * [EquityCurveSnapshot] for the current state and reuses it while the state is unchanged.
 *
 * @property state the equity curve state flow — every snapshot is derived from its current value.
 */
class EquityCurveNode(
    private val renderer: EquityCurveRenderer = EquityCurveRenderer.default(isPositive = true),
    internal val state: StateFlow<EquityCurveState>,
    private val onEvent: (InteractionEvent) -> Unit = {},
) : SkiaNode(false) {
    // The controller pulls snapshots through this node, so it shares the cache instead of building
    // its own.
    private val mouseController = EquityMouseController(this, this::snapshot, onEvent)

    // Only one collector lives at a time; a scene change cancels the previous one before starting
    // another.
    private var stateSubscription: Job? = null
    private var cachedSnapshot: EquityCurveSnapshot? = null
    private var snapshotState: EquityCurveState? = null

    companion object {
        const val MIN_HEIGHT = 120.0
        const val INITIAL_HEIGHT = 200.0
    }

    init {
        // Repaint on every state change while the node is attached to a scene.
        sceneProperty().addListener { _, _, newScene ->
            stateSubscription?.cancel()
            // With no scene the old collector stays cancelled, so a detached node stops
            // repainting.
            if (newScene != null) {
                // Each attach creates a fresh scope on the JavaFX thread so repaint runs on the UI
                // thread.
                stateSubscription = CoroutineScope(SupervisorJob() + Dispatchers.JavaFx).launch {
                    state.collect {
                        repaint()
                    }
                }
            }
        }
    }

    override fun resize(width: Double, height: Double) {
        // A zero or negative size is still passed to super but never reported as a ResizeEvent.
        if (width > 0 && height > 0) onEvent(ResizeEvent(width.toFloat(), height.toFloat()))
        super.resize(width, height)
    }

    override fun draw(canvas: Canvas, width: Float, height: Float) {
        renderer.render(canvas, snapshot())
    }

    /**
     * Returns the snapshot of the current equity curve state, reusing the cached
     * one while the state is unchanged.
     */
    internal fun snapshot(): EquityCurveSnapshot {
        val s = state.value

        // Identity check: a new state object rebuilds the snapshot even if it equals the old one.
        // The cache is non-null here because it is set together with snapshotState.
        if (s === snapshotState) return cachedSnapshot!!

        return s.createSnapshot().also {
            cachedSnapshot = it
            snapshotState = s
        }
    }
}
