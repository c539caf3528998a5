package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.icon.AssetIconProvider

import javafx.application.Platform

/**
 * Fetches the icon in the calling coroutine, so only the assignment is posted to the UI thread.
 */
internal suspend fun updateAssetIcon(stock: Stock, cell: TitanView.AssetIconCell) {
	val icon = AssetIconProvider.getEquityIcon(stock)
	// The image view must be updated on the JavaFX application thread
	Platform.runLater {
		cell.imageView.image = icon
	}
}
