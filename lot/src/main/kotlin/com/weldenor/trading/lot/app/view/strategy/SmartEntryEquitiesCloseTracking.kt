package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.business.strategy.SmartEntryCloseService
import com.weldenor.trading.lot.business.strategy.deskUsableForClose
import kotlinx.coroutines.flow.update

/**
 * Follows the open position whose close panel is shown: whether a row is selected, whether its
 * account's desk and stock are known, and whether the trading session allows closing now. With
 * no row (or carbon off) the close panel flags are cleared.
 */
internal suspend fun SmartEntryEquitiesController.trackCloseRow(row: OpenTradeRowState?, desks: Map<AccountKey, Desk>) {
    // This is null when there is no row, the row has no order account, or the map has no desk for
    // that account.
    val desk = row?.orderAccount?.let { desks[AccountKey(it)] }
    val stock = row?.stock
    // The session is asked only for a known desk and stock on a desk usable for closing. Otherwise
    // closeSessionOk ends up false.
    val session = if (desk != null && stock != null && deskUsableForClose(desk)) {
        SmartEntryCloseService.checkSession(desk, stock)
    } else {
        null
    }
    // A known desk that fails deskUsableForClose is not counted as missing, but it still leaves
    // closeSessionOk false.
    state.update {
        it.copy(
            closeRowSelected = row != null,
            closeSessionOk = session?.allowed == true,
            closeTargetMissing = row != null && (desk == null || stock == null),
        )
    }
}
