package com.weldenor.trading.lot.relayclient.model

/**
 * Version of the stats result format.
 */
const val STATS_VERSION: Int = 1

/**
 * Largest stats page size a client may request.
 */
const val STATS_MAX_PAGE_SIZE: Int = 100
