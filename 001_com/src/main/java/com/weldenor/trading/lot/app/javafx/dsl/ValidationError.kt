/*
 * Declares ValidationError, a marker type with no members of its own.
 */
package com.weldenor.trading.lot.app.javafx.dsl

interface ValidationError
