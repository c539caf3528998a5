/*
 * Adapts a lambda that has Form as its receiver into a FormValidator.
 */
package com.weldenor.trading.lot.app.javafx.dsl

class LambdaFormValidator(val validation: Form.() -> Unit) : FormValidator {
    override fun validate(form: Form) {
        form.validation()
    }
}
