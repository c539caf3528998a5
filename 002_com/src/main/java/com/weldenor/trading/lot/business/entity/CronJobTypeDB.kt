/*
 * Lists the two job kinds a CronJobDB holds in its type property.
 */
package com.weldenor.trading.lot.business.entity

enum class CronJobTypeDB {
    IB_FLEX_ACTIVITY, IB_FLEX_HANDELSBESTAETIGUNG
}
