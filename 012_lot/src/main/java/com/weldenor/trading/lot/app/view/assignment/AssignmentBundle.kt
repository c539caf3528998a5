package com.weldenor.trading.lot.app.view.assignment

/**
 * Marker class used to locate the assignment resource bundles. The
 * I18n functions of this package pick the bundle file from the key's prefix.
 */
internal object AssignmentBundle
