package com.weldenor.trading.lot.app.view.task

/**
 * Marker object that represents a bundle within the task management panes
 */
internal object TaskBundle
