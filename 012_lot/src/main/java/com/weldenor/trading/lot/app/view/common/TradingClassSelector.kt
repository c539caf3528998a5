/*
 * Creates a file-private KotlinLogging logger whose name the library derives from the empty
 * lambda.
 */
package com.weldenor.trading.lot.app.view.common

import mu.KotlinLogging

private val logger = KotlinLogging.logger { }
