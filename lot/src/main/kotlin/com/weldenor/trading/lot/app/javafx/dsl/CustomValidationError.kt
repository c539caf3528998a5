package com.weldenor.trading.lot.app.javafx.dsl

/**
 * Error with a free text, e.g. a validator that is misconfigured for its field.
 */
class CustomValidationError(
  val message: String,
) : ValidationError
