package com.weldenor.trading.lot.app.view

import javafx.scene.control.Label

/**
 * Tracks which menu item is currently highlighted by toggling a "selected" CSS
 * class on the registered Labels.
 */
class MenuState {

    private val labels = mutableMapOf<MenuItemEnum, Label>()
    private var current: MenuItemEnum? = null

    val selected: MenuItemEnum? get() = current

    fun register(item: MenuItemEnum, label: Label) {
        labels[item] = label
    }

    /**
     * Selecting the current item again is a no-op; an unregistered item still becomes current,
     * just without a highlighted label.
     */
    fun select(item: MenuItemEnum) {
        if (current == item) return
        current?.let { labels[it]?.styleClass?.remove(SELECTED_CLASS) }
        current = item
        labels[item]?.let {
            // Guard prevents duplicate class entries if the label was already marked.
            if (SELECTED_CLASS !in it.styleClass) it.styleClass.add(SELECTED_CLASS)
        }
    }

    companion object {
        private const val SELECTED_CLASS = "selected"
    }
}
