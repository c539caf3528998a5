/*
 * Declares an empty singleton object with no members of its own.
 */
package com.weldenor.trading.lot.app.view.strategy

object EgsMessagesBundle
