/*
 * Closes one Smart Entry equity trade as an extension of the strategy. It marks the state as
 * running, requires the desk's orders and portfolio, checks the session, reloads the trade on the
 * IO dispatcher and prechecks it. It then gathers the related data and hands everything to
 * closeTradeCleanup. Cancellation passes straight through, while other exceptions are logged,
 * reported through fail and rethrown. A state still running at the end falls back to idle.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Schließt den Trade aus [plan]: Sitzung prüfen, Trade neu laden, Vorprüfung, dann das eigentliche Schließen ohne Abbruch (NonCancellable). */
internal suspend fun SmartEntryEquitiesStrategy.runCloseTrade(
    plan: SmartEntryClosePlan,
    desk: Desk,
    scope: CoroutineScope,
) {
    val stock = plan.stock

    state.update {
        SimpleStrategyState(
            StrategyStatus.Running, EquityMessage.ClosingTrade(stock.symbol)
        )
    }

    // These early returns happen before the try, so the finally block below does not run for them.
    val orders = desk.orders ?: run {
        fail(StrategyMessage.AccountNotTradable); return
    }
    val portfolio = desk.portfolio ?: run {
        fail(EquityMessage.CloseNoPortfolio); return
    }

    val run = SmartEntryEquitiesStrategy.CloseRun(
        orders = orders, portfolio = portfolio, accountId = desk.accountNumber, stock = stock, scope = scope,
    )

    try {
        if (!sessionAllowsCloseNow(desk, stock)) {
            fail(EquityMessage.CloseOutsideRegularHours); return
        }

        // If the reload yields null, the trade stored in the plan is used instead.
        val fresh = withContext(Dispatchers.IO) { closeTradeFresh(plan) } ?: plan.trade
        when (val check = precheck(orders, portfolio, run.accountId, fresh, stock, plan.position)) {
            is SmartEntryEquitiesStrategy.PreCheck.Failed -> {
                fail(check.message); return
            }

            is SmartEntryEquitiesStrategy.PreCheck.Ok -> {
                val open = check.open

                val others = withContext(Dispatchers.IO) { closeTradeOthers(fresh, run, stock) }

                // NonCancellable keeps a cancelled caller from interrupting this final step
                // partway through.
                withContext(NonCancellable) { closeTradeCleanup(run, plan, fresh, open, others) }
            }
        }
    } catch (ce: CancellationException) {
        // Cancellation is caught first so it is neither logged nor reported as a failed close.
        throw ce
    } catch (e: Exception) {
        logger.error(e) { "Smart Entry Aktien: Schließen von ${plan.trade.name} fehlgeschlagen (vor dem Storno)" }
        fail(EquityMessage.CloseTradeFailed)
        throw e
    } finally {
        // Nur ein noch laufender Zustand geht zurück auf Idle.
        if (state.value.status == StrategyStatus.Running) {
            // Any other status set during the run is left as it is.
            state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
