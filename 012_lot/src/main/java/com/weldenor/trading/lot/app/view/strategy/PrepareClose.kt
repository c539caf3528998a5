/*
 * Asks SmartEntryCloseService for a close plan for a trade and publishes it to the controller's
 * close-plan flow; failures become an error message in state, and running is cleared in every
 * outcome.
 */
package com.weldenor.trading.lot.app.view.strategy

import mu.KotlinLogging
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.SmartEntryCloseService
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

private val logger = KotlinLogging.logger {}

internal suspend fun SmartEntryEquitiesController.prepareClose(desk: Desk, trade: TradeDB) {

    try {
        val plan = SmartEntryCloseService.plan(desk, trade)

        // A null plan emits nothing, and only the running flag is reset.
        if (plan != null) {
            _closePlans.emit(plan)
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (ex: Exception) {
        logger.error(ex) { "Smart Entry Aktien: Schließen von ${trade.name} nicht planbar" }
        state.update {
            it.copy(
                message = EquityMessage.CloseTradeFailed,
                isError = true,
                isSuccess = false
            )
        }
    } finally {
        state.update {
            it.copy(
                running = false
            )
        }
    }
}
