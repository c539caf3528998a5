/*
 * Field-less singleton; data object equality means every reference is the same instance.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object FdicInsuredDepositsByBank
