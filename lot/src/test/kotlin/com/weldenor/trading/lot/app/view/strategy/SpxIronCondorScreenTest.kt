/*
 * Checks SPX Iron Condor at three levels: SpxIronCondorView must build children on the FX thread
 * and be disposed, SpxIronCondorState.canPlaceOrder must combine the checklist with a range of
 * contracts, and SpxIronCondorController must fold its setters into state.settings and
 * state.transmit. The controller test reads ctrl.state.value straight after the setters, so it
 * relies on them updating the state at once; its Job is cancelled afterwards.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotConverter
import com.weldenor.trading.lot.app.view.FxTestSupport.onFx
import com.weldenor.trading.lot.business.strategy.SpxIronCondorSettings
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.OrderPreview
import kotlinx.coroutines.Job
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** SPX Iron Condor (menu ARGON > 0DTE SPX Iron Condor): screen, quantity input and settings. */
class SpxIronCondorScreenTest {

    @Test
    fun `the screen opens`() {
        val children = onFx {
            val view = SpxIronCondorView()
            try {
                view.children.size
            } finally {
                view.dispose()
            }
        }
        assertTrue(children > 0)
    }

    @Test
    fun `a quantity that is no number or out of range is refused`() {
        // The INT converter throws for text that is no number instead of returning null.
        assertFailsWith<IllegalArgumentException> { LotConverter.INT.fromString("two") }
        // A checklist that allows the order and has a preview.
        val ready = ChecklistStrategyState(ignored = true, orderPreview = OrderPreview(contracts = emptyList(), orders = listOf("SELL 1 IC")))
        assertTrue(SpxIronCondorState(contracts = 1, strategyState = ready).canPlaceOrder)
        // Outside 1..1000 contracts no order can be placed, whatever the checklist says.
        assertFalse(SpxIronCondorState(contracts = 0, strategyState = ready).canPlaceOrder)
        // 1001 probes just past the upper end, as 0 probed just below the lower end, so both
        // bounds of 1..1000 are checked.
        assertFalse(SpxIronCondorState(contracts = 1001, strategyState = ready).canPlaceOrder)
    }

    @Test
    fun `the controller builds the strategy settings from the form`() {
        val job = Job()
        try {
            val ctrl = SpxIronCondorController(job)
            ctrl.setContracts(3)
            ctrl.setManualRelease(true)
            ctrl.setTransmit(true)
            val state = ctrl.state.value
            // The transmit flag is kept outside settings: the settings equal a value holding only
            // contracts and manualRelease.
            assertEquals(SpxIronCondorSettings(contracts = 3, manualRelease = true), state.settings)
            assertTrue(state.transmit)
        } finally {
            job.cancel()
        }
    }
}
