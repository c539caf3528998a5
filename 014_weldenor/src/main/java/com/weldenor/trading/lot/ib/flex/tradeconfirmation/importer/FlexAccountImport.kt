/*
 * Makes sure an account record exists for the IB account id carried by one trade confirmation, and
 * keeps that record's IB id and alias in step with it. execute looks the account up by id. If none
 * exists, it creates one owned by the given user and emits a list-level event; otherwise it
 * overwrites the two IB fields and emits a per-account event. Either way it then saves the account
 * together with its generic container.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.importer

import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.UserDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.event.EventCollector
import com.weldenor.trading.lot.business.event.impl.AccountUpdatedEvent
import com.weldenor.trading.lot.business.event.impl.AccountsUpdatedEvent
import com.weldenor.trading.lot.ib.entity.eqIbAccountId
import com.weldenor.trading.lot.ib.entity.ibAccountAlias
import com.weldenor.trading.lot.ib.entity.ibAccountId
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.TradeConfirm

import io.ebean.DB

class FlexAccountImport(val user: UserDB, val tradeConfirm: TradeConfirm) {

    fun execute(collector: EventCollector): AccountDB {
        var account = QAccountDB().eqIbAccountId(tradeConfirm.accountId).findOne()
        if (account == null) {
            account = AccountDB()
            // A new account is captioned with its raw IB account id.
            account.caption = tradeConfirm.accountId
            account.ibAccountId = tradeConfirm.accountId
            account.ibAccountAlias = tradeConfirm.acctAlias
            account.user = user
            account.broker = "ib"
            collector.event(AccountsUpdatedEvent)
        } else {
            account.ibAccountId = tradeConfirm.accountId
            account.ibAccountAlias = tradeConfirm.acctAlias
            collector.event(AccountUpdatedEvent(account, "ibAccountId", "ibAccountAlias"))
        }
        // listOfNotNull drops a missing container, and the container's values are spread in so
        // they are saved in the same call as the account.
        DB.saveAll(
            listOfNotNull(
                account,
                account.genericContainer,
                *(account.genericContainer?.values ?: emptyList()).toTypedArray()
            )
        )
        return account
    }
}
