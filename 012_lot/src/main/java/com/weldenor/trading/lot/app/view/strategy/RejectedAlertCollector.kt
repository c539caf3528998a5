package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Alert

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector del flow di [StrategyAlert]: per ogni alert ricevuto monta un [Alert] JavaFX di errore
 * sul JavaFX Application Thread via [fx]. Il testo specifico dell'alert è prodotto da [render].
 */
internal object FibonacciRejectedAlertCollector : FlowCollector<StrategyAlert> {

    /** Mostra il dialog su JavaFX Application Thread e attende che venga chiuso. */
    override suspend fun emit(value: StrategyAlert) {
        // Because emit suspends until the block finishes, the upstream flow is not asked for the
        // next alert while a dialog is open, so alerts are shown one at a time.
        fx {
            val dialog = Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("fibonacci.orderRejected.dialogTitle")
                headerText = strategyString("fibonacci.orderRejected.dialogHeader")
                contentText = value.render()
            }.applyLotStyle()
            // showAndWait blocks until the user closes the dialog; it must run on the JavaFX
            // Application Thread.
            dialog.showAndWait()
        }
    }
}
