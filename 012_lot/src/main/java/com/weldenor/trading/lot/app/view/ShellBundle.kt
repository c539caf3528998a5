/*
 * Declares an internal singleton object with no members or state.
 */
package com.weldenor.trading.lot.app.view

internal object ShellBundle
