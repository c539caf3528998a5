package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Button
import javafx.scene.control.MenuButton
import javafx.scene.control.RadioButton
import javafx.scene.control.TextArea
import javafx.scene.layout.Pane
import javafx.scene.text.Text
import org.tbee.javafx.scene.layout.MigPane

/**
 * Построение компонента MigPane по спецификации
 */
fun migPane(
    layoutConstraints: String? = null, columnConstraints: String? = null, rowConstraints: String? = null,
    block: (MigPane.() -> Unit)? = null
): MigPane {
    // Constraint strings are passed as given; a null leaves that constraint set at the MigPane
    // default.
    val result = MigPane(layoutConstraints, columnConstraints, rowConstraints)
    // The block runs before the pane is returned, so callers that add it to a parent see it
    // already populated.
    block?.invoke(result)
    return result
}

/**
 * Добавление компонента MigPane в панель
 */
fun Pane.addMigPane(
    layoutConstraints: String? = null, columnConstraints: String? = null, rowConstraints: String? = null,
    block: (MigPane.() -> Unit)? = null
): MigPane = addAndReturn(migPane(layoutConstraints, columnConstraints, rowConstraints, block))

/**
 * Добавление компонента MigPane в панель
 */
fun MigPane.addMigPane(
    layoutConstraints: String? = null, columnConstraints: String? = null, rowConstraints: String? = null,
    constraints: String? = null, sCc: String? = null,
    block: (MigPane.() -> Unit)? = null
): MigPane = addAndReturn(migPane(layoutConstraints, columnConstraints, rowConstraints, block), constraints ?: sCc)

/**
 * Построение Text по спецификации
 */
fun text(
    text: String? = null,
    
): Text {
    // Only the text is set here; styling is left to the block passed by addText, which runs after
    // creation.
    val incomplette = Text (text)
    return incomplette}

/**
 * Добавление Text в MigPane
 */
fun MigPane.addText(
    text: String? = null,
    constraints: String? = null,
    block: (Text.() -> Unit)? = null
): Text = addAndReturn(text(text), constraints, block)

/**
 * Добавление Text в Pane
 */
fun Pane.addText(
    text: String? = null,
    block: (Text.() -> Unit)? = null
): Text = addAndReturn(text(text), block)

/**
 * Построение MenuButton по спецификации
 */
fun menuButton(
    text: String? = null,
    block: (MenuButton.() -> Unit)? = null
): MenuButton {
    // The block runs here on the bare button, before it is added to any parent.
    val result = MenuButton(text)
    block?.invoke(result)
    return result}

/**
 * Добавление MenuButton в MigPane
 */
fun MigPane.addMenuButton(
    text: String? = null,
    constraints: String? = null,
    block: (MenuButton.() -> Unit)? = null
): MenuButton = addAndReturn(menuButton(text), constraints, block)

/**
 * Построение кнопки по спецификации
 */
fun formbutton(
    form:Form,
    text: String? = null
): Button {
    // The button is registered in the form's component list before its handler is set, so the form
    // tracks it even if no action ever fires.
    val button = Button(text)

    // Добавление компонента в список компонентов формы
    form.components.add(button)

    // Links the button back to its form; this is done for every form button, alongside
    // registration.
    button.form = form

    // Обработчик события
    button.setOnAction { event -> form.process() }

    return button

}

/**
 * Добавление кнопки в MigPane
 */
fun MigPane.addFormButton(
    form: Form,
    text: String? = null,
    constraints: String? = null,
    block: (Button.() -> Unit)? = null
): Button = addAndReturn(formbutton(form, text), constraints, block)

/**
 * Построение кнопки по спецификации
 */
fun formabortbutton(
    form:Form,
    text: String? = null
): Button {
    // Same registration order as the submit button, but the action calls abort instead of process.
    val button = Button(text)

    // Добавление компонента в список компонентов формы
    form.components.add(button)

    // Links the abort button to its form exactly as the submit button is linked.
    button.form = form

    // Обработчик события
    button.setOnAction { event -> form.abort() }

    return button

}

/**
 * Добавление кнопки в MigPane
 */
fun MigPane.addFormAbortButton(
    form: Form,
    text: String? = null,
    constraints: String? = null,
    block: (Button.() -> Unit)? = null
): Button = addAndReturn(formabortbutton(form, text), constraints, block)


/**
 * Построение TextArea по спецификации
 */
fun textarea(
    form:Form?,
    text: String? = null
): TextArea {
    // With a null form the area is a plain TextArea: it is not registered, linked or set up for
    // the form.
    val textArea= TextArea(text)

    if (form != null) {
        // Добавление компонента в список компонентов формы
        form.components.add(textArea)

        // Linking must precede setupForm, which is only reached once the area is registered with
        // the form.
        textArea.form = form

        // Called only when a form is given; a form-less area skips this entirely.
        textArea.setupForm()
    }

    return textArea
}

/**
 * Добавление TextArea в MigPane
 */
fun MigPane.addTextArea(
    form: Form? = null,
    text: String? = null,
    constraints: String? = null,
    block: (TextArea.() -> Unit)? = null
): TextArea = addAndReturn(textarea(form, text), constraints, block)


/**
 * Построение RadioButton по спецификации
 */
fun radioButton(
    text: String,
    
): RadioButton {
    // Unlike the other builders, the text is non-null here, so a radio button always gets a label
    // string.
    return RadioButton(text)
}

/**
 * Добавление RadioButton в MigPane
 */
fun MigPane.addRadioButton(
    text: String,
    constraints: String? = null,
    block: (RadioButton.() -> Unit)? = null
): RadioButton = addAndReturn(radioButton(text), constraints, block)
