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

    passwordField.form = form

    // Setup comes after registration and linking, matching the order used for a form TextArea.
    passwordField.setupForm()

    return passwordField
}

/**
 * Добавление PasswordField в MigPane
 */
fun MigPane.addPasswordField(
    form: Form,
    constraints: String? = null,
    block: (PasswordField.() -> Unit)? = null
): PasswordField = addAndReturn(password(form), constraints, block)
