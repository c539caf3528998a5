package com.weldenor.trading.lot.app.view.optionviewer

/**
 * Marker class for the OptionViewer resource bundle lookup.
 */
internal object OptionViewerBundle
