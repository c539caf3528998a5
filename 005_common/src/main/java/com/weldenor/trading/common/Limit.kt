/*
 * Pairs an Int limit with a Duration as a plain value type.
 */
package com.weldenor.trading.common

import kotlin.time.Duration

data class Limit(val limit: Int, val duration: Duration)
