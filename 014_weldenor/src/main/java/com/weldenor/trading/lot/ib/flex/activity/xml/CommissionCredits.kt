/*
 * A data object: a single shared instance that carries no fields.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object CommissionCredits
