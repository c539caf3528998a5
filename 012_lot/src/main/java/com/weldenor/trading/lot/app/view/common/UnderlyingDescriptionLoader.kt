/*
 * Fetches a contract's long name and writes it into the given string property inside an fx block;
 * a null name leaves the property untouched.
 */
package com.weldenor.trading.lot.app.view.common

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.beans.property.SimpleStringProperty

class UnderlyingDescriptionLoader(
    private val ui: SearchContractDialog.UnderlyingUI,
    private val property: SimpleStringProperty
) {
    suspend fun load() {
        ui.contract.getLongName()?.let { fx { property.value = it } }
    }
}
