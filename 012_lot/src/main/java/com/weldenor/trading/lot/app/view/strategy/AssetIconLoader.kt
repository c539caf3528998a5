package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import javafx.application.Platform

suspend fun loadAssetIcon(stock: Stock, cell: EgsView.AssetIconCell) {
    // The icon lookup may suspend, so it runs off the FX thread.
    val icon = AssetIconProvider.getEquityIcon(stock)
    // The image view must be updated on the FX application thread
    Platform.runLater {
        cell.imageView.image = icon
    }
}
