/*
 * Declares a private file-level logger under the name "FlexConversionRate".
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import mu.KotlinLogging

private val log = KotlinLogging.logger("FlexConversionRate")
