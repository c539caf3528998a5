/*
 * Empty object whose class is passed to I18n lookups here.
 */
package com.weldenor.trading.lot.app.view.helper

internal object HelperBundle
