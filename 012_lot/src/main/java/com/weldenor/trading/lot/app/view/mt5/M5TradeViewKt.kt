/*
 * Declares one logger shared by the mt5 view package.
 */
@file:JvmName("M5TradeViewKt")

package com.weldenor.trading.lot.app.view.mt5

import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}
