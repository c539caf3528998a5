/*
 * Contract for whole-form checks, which Form.validate calls while the form is dirty.
 */
package com.weldenor.trading.lot.app.javafx.dsl

interface FormValidator {
	fun validate (form: Form)
}
