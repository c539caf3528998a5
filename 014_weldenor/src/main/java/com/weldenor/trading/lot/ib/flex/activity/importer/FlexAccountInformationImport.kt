/*
 * Finds the account whose number equals the record's account id or, failing that, builds one with
 * a name, number and base currency and raises a created event inside collectEvents. The account is
 * then saved and returned, so an existing one is saved with its stored name and currency
 * unchanged.
 */
package com.weldenor.trading.lot.ib.flex.activity.importer

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.query.QAccountDB
import com.weldenor.trading.lot.business.event.AccountCreatedEvent
import com.weldenor.trading.lot.common.event.collectEvents
import com.weldenor.trading.lot.ib.flex.activity.xml.AccountInformation

import io.ebean.DB

import mu.KLogger
import mu.KotlinLogging

class FlexAccountInformationImport(
    val ai : AccountInformation
) {
    companion object {
        private val logger : KLogger = KotlinLogging.logger {}
    }

    fun execute() : AccountDB = collectEvents {
        //get or create account entity
        val account = QAccountDB().accountNbr.eq(ai.accountId).findOneOrNull() ?: AccountDB().also {
            // The name is "IB", two spaces, then the alias, or the account id when the alias is
            // null or blank.
            it.name = "IB  ${ai.acctAlias?.takeIf { s -> s.isNotBlank() } ?: ai.accountId}"
            it.setAccountNbr(ai.accountId)
            it.baseCurrency = ai.currency
            event(AccountCreatedEvent(it))
        }

        // save and return the entity
        DB.save(account)
        account
    }
}
