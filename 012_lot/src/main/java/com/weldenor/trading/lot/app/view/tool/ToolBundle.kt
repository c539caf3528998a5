package com.weldenor.trading.lot.app.view.tool

/**
 * Marker class that represents a bundle within the tool panes
 */
internal object ToolBundle
