package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.cell.TextFieldTableCell
import javafx.util.StringConverter

/**
 * Кастомизированный TextFieldTableCell
 */
class MyTextFieldTableCell<S,T> : TextFieldTableCell<S,T> {
    /**
     * Построение ячейки по конвертеру значения ячейки
     */
    constructor(converter: StringConverter<T>?) : super(converter)

    /**
     * Построение ячейки по умолчанию
     */
    constructor() : super()

    /**
     * Обработчик события обновления элемента
     */
    var onUpdateItem: ((T?,Boolean) -> Unit)? = null

    /**
     * Обработчик события подтверждения редактирования
     */
    var onCommitEdit: ((T?) -> Unit)? = null

    override fun commitEdit(newValue: T?) {
        // The base commit runs first; the handler then receives the same new value, which may be
        // null.
        super.commitEdit(newValue)

        // Вызов обработчика события
        onCommitEdit?.invoke(newValue)
    }

    /**
     * The base update runs first so the text-field cell's state is current before the handler
     * runs; it also fires for empty cells with a null item.
     */
    override fun updateItem(item: T?, empty: Boolean) {
        super.updateItem(item,empty)

        // Вызов обработчика события
        onUpdateItem?.invoke(item,empty)
    }

}
