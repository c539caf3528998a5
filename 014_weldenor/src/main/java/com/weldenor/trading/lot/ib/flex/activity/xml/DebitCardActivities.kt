/*
 * Carries no fields: one shared instance whose generated toString prints its name.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object DebitCardActivities
