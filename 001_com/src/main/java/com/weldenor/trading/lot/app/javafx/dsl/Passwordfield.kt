package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.PasswordField
import org.tbee.javafx.scene.layout.MigPane

/**
 * Построение PasswordField по спецификации
 */
fun password(
    form:Form
): PasswordField {
    // A password field always belongs to a form; unlike TextArea there is no form-less variant.
    val passwordField = PasswordField()

    // Добавление компонента в список компонентов формы
    form.components.add(passwordField)

    setForm(passwordField,form)

    // Setup comes after registration and linking, matching the order used for a form TextArea.
    setupForm(passwordField)

    return passwordField
}

/**
 * Добавление PasswordField в MigPane
 */
fun MigPane.addPasswordField(
    form: Form,
    sCc: String? = null,
    block: ((PasswordField) -> Unit)? = null
): PasswordField = addAndReturn(this, password(form), sCc, block)
