package com.weldenor.trading.lot.app.view.common

/** Marker fuer den Bundle-Lookup ueber [com.weldenor.trading.lot.app.i18n.I18n]. */
internal object CommonBundle
