/*
 * Shows an error dialog for every rejection message the controller emits.
 */
package com.weldenor.trading.lot.app.view.strategy

suspend fun EquityGrowthSystemView.listenRejections() =
    ctrl.rejections.collect(RejectionCollector)
