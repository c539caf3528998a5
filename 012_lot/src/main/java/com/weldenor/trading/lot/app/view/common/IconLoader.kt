/*
 * Picks an icon for the dialog's optionable asset inside a coroutine, then hands it to IconUpdate
 * through fx. That way the icon property is only written by the second task, on the FX Application
 * Thread.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.lot.app.icon.AssetIconProvider
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.image.Image
import kotlinx.coroutines.CoroutineScope

/**
 * A task resolving the asset's icon and applying it to the icon property on the FX
 * Application Thread.
 */
internal class IconLoader(
    private val owner: SearchOptionableDialog.OptionableAssetUI,
    private val property: SimpleObjectProperty<Image?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stocks and indexes each use their own icon lookup. An equity with any other underlying
        // resolves to null, which IconUpdate renders as no image.
        val icon: Image? = when (val asset = owner.asset) {
            is OptionableAsset.Equity -> when (val underlying = asset.underlying) {
                is Stock -> AssetIconProvider.getEquityIcon(underlying)
                is Index -> AssetIconProvider.getIndexIcon(underlying)
                else -> null
            }
            is OptionableAsset.FutureAsset -> AssetIconProvider.getFutureIcon(asset.futureFamily)
        }
        fx(IconUpdate(property, icon))
    }
}
