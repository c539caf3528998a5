package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.event.Event

class FirstFocusableInSelectedTab<T: Event>(private val dialog: SearchContractDialog<T>) {
    // Moves focus to the first focus-traversable node inside the selected tab
    suspend fun focus() {
        // Stops silently when no tab is selected, the tab has no content, or nothing inside
        // accepts focus.
        dialog.tabPane.selectionModel.selectedItem?.content?.lookupAll("*")?.find { it.isFocusTraversable }?.run {
            fx { requestFocus() }
        }
    }
}
