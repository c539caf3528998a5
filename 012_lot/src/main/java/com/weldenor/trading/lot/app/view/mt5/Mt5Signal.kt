/*
 * Trade signals; each name is sent verbatim as the body's third field.
 */
package com.weldenor.trading.lot.app.view.mt5

enum class Mt5Signal { LONG, SHORT, EXIT, EXIT_LONG, EXIT_SHORT }
