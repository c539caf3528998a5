package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.TableCell

/**
 * Кастомизированный TableCell
 */
class MyTableCell<S,T> : TableCell<S,T>() {
    /**
     * Обработчик события обновления элемента
     */
    var onUpdateItem: ((T?,Boolean) -> Unit)? = null

    override fun updateItem(item: T?, empty: Boolean) {
        // The base update runs first so the cell's item and empty state are current before the
        // handler sees them.
        super.updateItem(item,empty)

        // Вызов обработчика события
        onUpdateItem?.invoke(item,empty)
    }
}
