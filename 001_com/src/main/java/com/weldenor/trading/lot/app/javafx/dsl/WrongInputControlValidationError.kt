/*
 * Error holding the control type a validator accepts, used when given another type.
 */
package com.weldenor.trading.lot.app.javafx.dsl

class WrongInputControlValidationError(
  val validInputControls: String,
) : ValidationError
