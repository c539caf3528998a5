/*
 * Wraps one non-null list of InterestAccrualsCurrency entries as its only field.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class InterestAccruals(
    val interestAccrualsCurrencies: List<InterestAccrualsCurrency>
)
