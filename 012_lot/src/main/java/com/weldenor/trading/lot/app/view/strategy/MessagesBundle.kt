/*
 * Declares an empty internal singleton with no members, visible only within its module.
 */
package com.weldenor.trading.lot.app.view.strategy

internal object MessagesBundle
