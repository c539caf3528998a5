package com.weldenor.trading.lot.app.lifecycle

/** Marker type for the `appinit` resource bundle (see [I18n]). */
internal object AppInitBundle
