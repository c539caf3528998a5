package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.utils.JsonDefaultsStore

/**
 * Persistent store for the default options of Smart Entry Options, kept in
 * `defaults/smart-entry-options.json`.
 */
object SmartEntryOptionsDefaultsStore : JsonDefaultsStore<SmartEntryOptionsDefaults>(
    relativePath = "defaults/smart-entry-options.json",
    serializer = SmartEntryOptionsDefaults.serializer(),
)
