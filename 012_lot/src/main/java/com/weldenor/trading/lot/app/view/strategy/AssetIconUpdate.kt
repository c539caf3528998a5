package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.app.view.strategy.EquityGrowthSystemView.AssetIconCell
import javafx.application.Platform

internal class AssetIconUpdate(
    private val stock: Stock,
    private val cell: AssetIconCell,
) {
    suspend operator fun invoke() {
        // Runs in the caller's coroutine; only the image assignment is posted to the FX thread.
        val icon = AssetIconProvider.getEquityIcon(stock)
        // The image view may only be touched on the FX thread
        Platform.runLater { cell.imageView.image = icon }
    }
}
