/*
 * Empty object whose class the relay I18n helpers pass to each I18n call.
 */
package com.weldenor.trading.lot.app.view.relay

internal object RelayBundle
