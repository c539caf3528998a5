package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Streaming-mode privacy mask, applied to text.
 *
 * The mask is data-driven: it is active exactly when
 * `PreConfiguration.streamingMode.masksPnl` is `true`. Text flows observed
 * through [replaceWhenPnlMasked] swap reactively whenever that value changes.
 */

/** The substituted glyph run shown in place of a real figure. */
internal const val PNL_MASK = "********"

/** `true` while the privacy mask is active. */
val pnlMaskedFlow: Flow<Boolean> =
    PreConfiguration.state
        .map { it.streamingMode.masksPnl }
        .distinctUntilChanged()

/** `true` while real figures are safe to display — the inverse of [pnlMaskedFlow]. */
val pnlVisibleFlow: Flow<Boolean> = pnlMaskedFlow.map { masked -> !masked }

/** Swap [this] text flow for [replacement] while the mask is on. */
internal fun Flow<String>.replaceWhenPnlMasked(replacement: String = PNL_MASK): Flow<String> =
    combine(this, pnlMaskedFlow) { text, masked -> if (masked) replacement else text }
