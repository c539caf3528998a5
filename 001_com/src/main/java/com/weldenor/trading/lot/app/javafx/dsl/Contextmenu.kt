/*
 * Builds JavaFX context menus and menu items through small builder functions: each one creates the
 * control and runs the optional configuration block on it. The add variants append the result to a
 * menu's items or attach a new menu to a control.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.ContextMenu
import javafx.scene.control.Control
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem

fun contextMenu(
		block: (ContextMenu.() -> Unit)? = null) =
		ContextMenu().apply { block?.invoke(this) }

/**
 * Replaces any context menu already set on the control with a fresh one.
 */
fun Control.setContextMenu(block: (ContextMenu.() -> Unit)? = null) {
	contextMenu = contextMenu(block)
}

fun menuItem(text: String, block: (MenuItem.() -> Unit)? = null) = MenuItem(text).apply { block?.invoke(this) }

fun ContextMenu.addMenuItem(text: String, block: (MenuItem.() -> Unit)? = null) {
	items.add(menuItem(text, block))
}

fun separatorMenuItem(block: (SeparatorMenuItem.() -> Unit)? = null) = SeparatorMenuItem().apply { block?.invoke(this) }

fun ContextMenu.addSeparatorMenuItem(block: (SeparatorMenuItem.() -> Unit)? = null) {
	items.add(separatorMenuItem(block))
}
