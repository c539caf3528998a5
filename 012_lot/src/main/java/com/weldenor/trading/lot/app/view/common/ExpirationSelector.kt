/*
 * Declares a file-private logger; the empty lambda lets kotlin-logging name it after this file.
 */
package com.weldenor.trading.lot.app.view.common

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}
