/*
 * Provides a module-internal logger and message-id constant shared by this package.
 */
package com.weldenor.trading.ib.tws.api

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

internal val log: KLogger = KotlinLogging.logger { }

internal const val PROTOBUF_MSG_ID = 200
