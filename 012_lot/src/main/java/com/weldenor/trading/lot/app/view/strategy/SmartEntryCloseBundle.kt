/*
 * Declares a singleton object with no members, state or behaviour.
 */
package com.weldenor.trading.lot.app.view.strategy

internal object SmartEntryCloseBundle
