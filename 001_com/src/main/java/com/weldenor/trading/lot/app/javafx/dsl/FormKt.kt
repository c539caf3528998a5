/*
 * Keeps form state in each control's properties map: owning form, required, dirty and activation
 * flags, errors and validators. setupForm hooks focus loss and text edits to validate. A field is
 * therefore first checked when it loses focus and then rechecked on every edit. validate rebuilds
 * a control's errors only while it is dirty and toggles the error style class.
 */
@file:JvmName("FormKt")

package com.weldenor.trading.lot.app.javafx.dsl

import javafx.scene.control.Control
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl

var Control.form: Form
	get() = properties["form"] as Form
	set(v) {
		properties["form"] = v
	}


var Control.required: Boolean
	get() {
		return properties["required"] as Boolean? ?: false
	}
	set(v) {
		properties["required"] = v
	}

var Control.dirty: Boolean
	get() {
		// Defaults to true, so a control that was never validated counts as changed.
		return properties["dirty"] as Boolean? ?: true
	}
	set(v) {
		properties["dirty"] = v
	}

val Control.valid: Boolean
	get() = errors.isEmpty()

val Control.errors: MutableList<ValidationError>
	get() = properties.getOrPut("errors") { mutableListOf<ValidationError>() } as MutableList<ValidationError>


var Control.validationActivated: Boolean
	get() = properties["validationActivated"] as Boolean? ?: false
	set(v) {
		properties["validationActivated"] = v
	}

val Control.validators: MutableList<Validator>
	get() = properties.getOrPut("validators") { mutableListOf<Validator>() } as MutableList<Validator>

fun Control.setupForm(){
	focusedProperty().addListener { _, _, newValue ->
		if (!newValue) {
			validate()
		}
	}
	when (this) {
		is TextField -> {
			textProperty().addListener { _, old, new ->
				this.dirty = true
				this.form._dirty = true
				// Editing clears the form-level errors, so cross-field messages disappear until
				// the form validates again.
				this.form.errors.clear()
				if (this.validationActivated) this.validate()
			}
			this.onKeyPressed = this.form.setOnKeyPressed
		}
		is TextArea -> {
			textProperty().addListener { _, old, new ->
				this.dirty = true
				this.form._dirty = true
				this.form.errors.clear()
				if (this.validationActivated) this.validate()
			}
			this.onKeyPressed = this.form.setOnKeyPressed
		}
	}
}

fun Control.validate() {
	this.validationActivated = true
	// Unchanged controls are skipped and keep their previous errors and style.
	if(this.dirty) {
		this.errors.clear()
		this.styleClass.remove("error")
		if (this is TextInputControl) {
			val text = this.text
			// A blank required field gets only the required error, and its custom validators are
			// not run.
			if (this.required && (text == null || text.isBlank())) {
				this.errors.add(RequiredValidationError)
			} else {
				this.validators.forEach {
					if (it.requireNotNull && !this.required) {
						this.errors.add(CustomValidationError("Der Validator $it funktioniert nur auf Feldern mit required = true"))
					}
					it.validate(this)
				}
			}
		}

		if (!this.valid) {
			this.styleClass.add("error")
		}

		this.dirty = false
	}
}

fun form(block: (Form.() -> Unit)? = null) = Form().apply { block?.invoke(this) }

fun Form.addValidator (block: (form: Form) -> Unit) {
	validators.add(LambdaFormValidator(block))
}
