/*
 * Maps account numbers to display names that follow the accounts of AccountManager. On first use,
 * the object starts a coroutine on the JavaFX thread that copies each emitted account map into a
 * property. Every binding returned by label depends on that property, so it recomputes when the
 * accounts change.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.business.account.AccountInfo
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.common.coroutine.catchWithLogging

import java.util.concurrent.Callable

import javafx.beans.binding.Bindings
import javafx.beans.binding.StringBinding
import javafx.beans.property.SimpleObjectProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch

object AccountNames {
    /**
     * Seeded with the current map so labels are right before the first collected value arrives.
     */
    private val accounts = SimpleObjectProperty<Map<AccountNumber, AccountInfo>>(AccountManager.accounts.value)

    init {
        // Mirrors the accounts of AccountManager on the JavaFX thread.
        CoroutineScope(Dispatchers.JavaFx + catchWithLogging()).launch {
            AccountManager.accounts.collect {
                accounts.value = it
            }
        }
    }

    fun label(accountNbr: AccountNumber): StringBinding {
        return Bindings.createStringBinding(Callable {
            // An unknown number shows as the number itself.
            accounts.value[accountNbr]?.name ?: accountNbr
        }, accounts)
    }
}
