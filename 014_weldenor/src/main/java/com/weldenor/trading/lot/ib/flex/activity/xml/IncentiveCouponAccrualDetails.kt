/*
 * Carries no data; being a data object, it has one shared instance.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object IncentiveCouponAccrualDetails
