package com.weldenor.trading.lot.app.javafx.validator

import com.weldenor.trading.lot.app.javafx.dsl.ValidationError

/**
 * Validator error for integer range validation.
 */
class IntRangeValidatorError : ValidationError
