/*
 * Singleton ValidationError for a required value; one shared instance with no state.
 */
package com.weldenor.trading.lot.app.javafx.dsl

object RequiredValidationError : ValidationError
