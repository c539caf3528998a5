/*
 * An empty object whose class anchors I18n lookups of the mt5 bundle.
 */
package com.weldenor.trading.lot.app.view.mt5

internal object Mt5Bundle
