/*
 * Sets a JavaFX ImageView's image to each emitted icon inside the fx block; a null icon clears the
 * displayed image.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.image.Image
import javafx.scene.image.ImageView

import kotlinx.coroutines.flow.FlowCollector

class StockIconCollector<T> (private val assetIcon: ImageView) : FlowCollector<Image?> {

    override suspend fun emit(icon: Image?) {
        fx {
            assetIcon.image = icon
        }
    }
}
