package com.weldenor.trading.lot.app.view.common

import javafx.beans.property.SimpleObjectProperty
import javafx.scene.image.Image
import kotlinx.coroutines.CoroutineScope

/**
 * A task applying a resolved icon to a [SimpleObjectProperty] on the FX Application Thread.
 * A null icon renders as no image.
 */
internal class IconUpdate(
    private val property: SimpleObjectProperty<Image?>,
    private val icon: Image?,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Assigning null clears the image, so an asset without an icon never keeps a previous one.
        property.value = icon
    }
}
