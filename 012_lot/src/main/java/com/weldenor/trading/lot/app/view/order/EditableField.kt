package com.weldenor.trading.lot.app.view.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox

/**
 * An editable field for an order parameter.
 * Shows a label and value in view mode, with "Edit" button.
 * Clicking Edit shows the value in editable form with "Send" and "Cancel" buttons.
 * When [tickSize] is provided, up/down arrow buttons allow stepping by a tick before Send.
 *
 * @param label text of the field label
 * @param value initial value
 * @param tickSize lazy computation of the tick size for ▲/▼ stepping; null = no arrows
 * @param editable whether the field can be edited (if false, only shows the value)
 * @param onSend callback invoked with the new value string when Send is clicked
 */
internal class EditableField(
    private val label: String,
    initialValue: String,
    minTickProvider: () -> XBigNum? = { null },
    private val editable: Boolean = true,
    onCommit: (String) -> Unit
) : VBox(4.0) {
    private val value = initialValue
    private val tickSize = minTickProvider
    private val onSend = onCommit

    // Set when edit mode opens and never read or reset in the code shown here.
    private var editing = false

    init {
        // Starts in view mode, so nothing is editable until Edit is clicked.
        showViewMode()
    }

    private fun showViewMode() {
        // Both modes rebuild the whole box from scratch, so switching never leaves rows from the
        // other mode behind.
        children.clear()

        val row = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT

            // Label
            val fieldLabel = Label(label).apply {
                style = "-fx-font-size: 11px; -fx-text-fill: #6b7280;"
                // Fixed label width keeps values lined up across stacked fields; the 83px edit
                // indent below is this width plus the row spacing of 8.
                minWidth = 75.0
            }
            children.add(fieldLabel)

            // Value
            val valueLabel = Label(value).apply {
                style = "-fx-font-size: 12px; -fx-font-weight: bold;"
            }
            children.add(valueLabel)

            // Edit button (if editable)
            if (editable) {
                val editBtn = Button().apply {
                    textProperty().bind(orderText("order.editField.edit.button"))
                    style = """
                        -fx-font-size: 10px;
                        -fx-padding: 2 8 2 8;
                        -fx-background-color: #e5e7eb;
                        -fx-background-radius: 4;
                        -fx-cursor: hand;
                    """.trimIndent()
                    setOnAction { showEditMode() }
                }
                children.add(editBtn)
            }
        }
        children.add(row)
    }

    private fun showEditMode() {
        children.clear()
        editing = true

        // Row 1: Label and old value in italics
        val oldRow = HBox(8.0).apply {
            alignment = Pos.CENTER_LEFT

            val fieldLabel = Label(label).apply {
                style = "-fx-font-size: 11px; -fx-text-fill: #6b7280;"
                minWidth = 75.0
            }
            children.add(fieldLabel)

            val oldValueLabel = Label(value).apply {
                style = "-fx-font-size: 12px; -fx-text-fill: #9ca3af; -fx-font-style: italic;"
            }
            children.add(oldValueLabel)
        }
        children.add(oldRow)

        // Row 2: Text field and tick size buttons
        val editRow = HBox(4.0).apply {
            alignment = Pos.CENTER_LEFT
            // 83 = 75 label width + 8 spacing, so the text field starts under the value.
            padding = Insets(0.0, 0.0, 0.0, 83.0) // Indent to align with value
        }

        val textField = TextField(value).apply {
            prefWidth = 80.0
            style = "-fx-font-size: 12px;"
        }

        // Step increase (▲) and decrease (▼) buttons, only when a tick size is available
        val resolvedTickSize = tickSize()

        // The tick size is evaluated once per entry into edit mode, so a change while editing is
        // not seen until the next Edit.
        if (resolvedTickSize != null) {
            val upBtn = Button("▲").apply {
                style = "-fx-font-size: 9px; -fx-padding: 2 5 2 5; -fx-cursor: hand;"
                setOnAction {
                    textField.step(resolvedTickSize)
                }
            }

            val downBtn = Button("▼").apply {
                style = "-fx-font-size: 9px; -fx-padding: 2 5 2 5; -fx-cursor: hand;"
                setOnAction {
                    // Down reuses the same tick, negated, so one up and one down return to the
                    // starting value.
                    textField.step(-resolvedTickSize)
                }
            }
            editRow.children.addAll(textField, upBtn, downBtn)
        } else {
            // No arrows — just the text field
            editRow.children.add(textField)
        }
        children.add(editRow)

        // Row 3: Send and Cancel buttons
        val buttonRow = HBox(6.0).apply {
            alignment = Pos.CENTER_LEFT
            padding = Insets(2.0, 0.0, 0.0, 83.0) // Indent to align
        }

        val sendBtn = Button().apply {
            textProperty().bind(orderText("order.editField.send.button"))
            style = """
                -fx-font-size: 11px;
                -fx-padding: 3 12 3 12;
                -fx-background-color: #2563eb;
                -fx-text-fill: white;
                -fx-background-radius: 4;
                -fx-cursor: hand;
            """.trimIndent()
            // Send stays disabled while the text equals the original untrimmed value; " 1.5" with
            // an added space still enables it, and Send then passes "1.5".
            disableProperty().bind(textField.textProperty().isEqualTo(value))
            setOnAction {
                val newValue = textField.text.trim()
                // The callback runs before the view is rebuilt; the view still shows the
                // constructor value, since the sent value is not stored here.
                onSend(newValue)
                showViewMode()
            }
        }

        val cancelBtn = Button().apply {
            textProperty().bind(orderText("order.editField.cancel.button"))
            style = """
                -fx-font-size: 11px;
                -fx-padding: 3 12 3 12;
                -fx-background-color: #e5e7eb;
                -fx-background-radius: 4;
                -fx-cursor: hand;
            """.trimIndent()
            // Cancel drops the edited text; it is not kept for the next edit.
            setOnAction { showViewMode() }
        }

        buttonRow.children.addAll(sendBtn, cancelBtn)
        children.add(buttonRow)

        // Escape cancels editing
        textField.setOnKeyPressed { event ->
            if (event.code == KeyCode.ESCAPE) {
                showViewMode()
            }
        }

        // Focusing and selecting everything lets typing replace the old value right away.
        textField.requestFocus()
        textField.selectAll()
    }

    /**
     * Steps the text field value by the given [delta].
     */
    private fun TextField.step(delta: XBigNum) {
        // Text that cannot be parsed, such as an empty field or letters, leaves the field
        // unchanged instead of throwing out of the click handler.
        try {
            val current = text.trim().toXBigNum()
            val newValue = current.plus(delta)
            // The result is written back as text, so the Send binding compares it with the
            // original string.
            text = newValue.toString()
        } catch (_: Exception) {
            // Invalid input — ignore step
        }
    }
}
