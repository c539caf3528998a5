/*
 * Shows the icon and name of a newly picked underlying, then resets the earlier selection and
 * strikes while expirations load.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import javafx.scene.image.Image
import javafx.scene.image.ImageView

internal suspend fun EarningsPane.showUnderlyingDescription(
    assetIcon: ImageView,
    icon: Image,
    descriptionLabel: Label,
    longName: String?
) {
    assetIcon.image = icon
    descriptionLabel.text = longName.orEmpty()
    // The label is hidden when the name is null or only whitespace.
    descriptionLabel.isVisible = !longName.isNullOrBlank()
    expirationsLoadingProperty.value = true
    selectedUnderlying = null
    selectedExpirations = null
    putStrikes.clear()
    callStrikes.clear()
    putStrikeProperty.value = null
    callStrikeProperty.value = null
}
