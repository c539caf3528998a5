package com.weldenor.trading.lot.app.event

import com.weldenor.trading.lot.app.view.MenuItemEnum
import com.weldenor.trading.lot.common.event.Event

import javafx.scene.Node

/**
 * Event announce that menu item selected
 */
data class SelectMenuItemEvent(
    val item: MenuItemEnum, val node: Node
) : Event
