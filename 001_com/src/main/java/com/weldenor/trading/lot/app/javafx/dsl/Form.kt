/*
 * Groups controls with form-wide validators. validate first checks each text-input control, then
 * reruns the form validators only when the form is dirty. process calls onSuccess only after that
 * passes, and the shared key handler sends Enter to process and Escape to onAbort.
 */
package com.weldenor.trading.lot.app.javafx.dsl

import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.event.EventHandler
import javafx.scene.control.Control
import javafx.scene.control.TextField
import javafx.scene.control.TextInputControl
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

class Form {
	val components = mutableListOf<Control>()
	var errors = FXCollections.observableList(mutableListOf<ValidationError>())
	var validators: MutableList<FormValidator> = mutableListOf()
	var _dirty = true

	val _valid get() = errors.isEmpty()

	/**
	 * Needs at least one changed component and the form flag, so an empty component list gives
	 * false and form validators are skipped.
	 */
	val dirty: Boolean
		get() = components.any { it.dirty } && _dirty

	val valid: Boolean
		get() = components.all { it.valid } && _valid

	fun validate(): Boolean {
		components.forEach {
			if (it is TextInputControl)
				it.validate()
		}

		// Form validators run only once no component holds errors of its own.
		if(components.any { !it.valid }) return false

		if (dirty) {
			errors.clear()
			validators.forEach { it.validate(this) }
		}

		return _valid
	}

	var onSuccess: ((Form) -> Unit)? = null
	var onAbort: ((Form) -> Unit)? = null

	fun process (){
		if (validate())
			onSuccess?.invoke(this)
	}

	fun abort (){ onAbort?.invoke(this) }

	val setOnKeyPressed: EventHandler<in KeyEvent> = EventHandler<KeyEvent> {
		when (it.code) {
			KeyCode.ENTER ->
				process ()
			KeyCode.ESCAPE ->
				onAbort?.invoke(this)
			else -> {}
		}
	}
}
