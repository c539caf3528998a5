package com.weldenor.trading.lot.app.view.strategy

/** One piece of the combined status line — plain text or a styled tag. */
internal sealed interface StatusPart {
    data object NotConnected : StatusPart
    data object LoadingOptionChain : StatusPart
    /**
     * This is the number of options loaded, shown in the status line.
     */
    data class OptionsLoaded(val count: Int) : StatusPart
    data object PlacingOrder : StatusPart
    data object OptionChainUnavailable : StatusPart
    /**
     * Free text with no styling.
     */
    data class Plain(val text: String) : StatusPart
}
