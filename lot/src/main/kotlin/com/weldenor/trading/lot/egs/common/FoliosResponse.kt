package com.weldenor.trading.lot.egs.common

import kotlinx.serialization.Serializable

/**
 * Answer of the FolioButler `/api/v1/folios` call: the folios keyed by their name.
 */
@Serializable
data class FoliosResponse(
    val data: Map<String, Folio> = emptyMap(),
)
