/*
 * Declares an empty internal singleton object that has no members or behavior.
 */
package com.weldenor.trading.lot.app.view.strategy

internal object SpxIronCondorMessagesBundle
