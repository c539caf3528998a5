/*
 * Attaches flex-query settings to CronJobDB as delegated extension properties: two token and
 * query-id pairs, plus a window in days. Each is kept in the entity's genericContainer under the
 * context "IB" and its own key constant.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.lot.business.entity.CronJobDB
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.generic.GenericIntProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty

/**
 * These strings are the keys handed to the delegates, so changing one makes its property address a
 * different entry.
 */
private const val CRONJOB_FLEX_ACTIVITY_TOKEN = "CRONJOB_FLEX_ACTIVITY_TOKEN"
private const val CRONJOB_FLEX_ACTIVITY_QUERY_ID = "CRONJOB_FLEX_ACTIVITY_QUERY_ID"
private const val CRONJOB_FLEX_ACTIVITY_TIME_WINDOW_IN_DAYS = "CRONJOB_FLEX_ACTIVITY_TIME_WINDOW_IN_DAYS"
private const val CRONJOB_FLEX_HANDELSBESTAETIGUNG_TOKEN = "CRONJOB_FLEX_HANDELSBESTAETIGUNG_TOKEN"
private const val CRONJOB_FLEX_HANDELSBESTAETIGUNG_QUERY_ID = "CRONJOB_FLEX_HANDELSBESTAETIGUNG_QUERY_ID"

var CronJobDB.ibFlexActivityToken by GenericStringProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CRONJOB_FLEX_ACTIVITY_TOKEN)

var CronJobDB.ibFlexActivityQueryId by GenericStringProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CRONJOB_FLEX_ACTIVITY_QUERY_ID)

/**
 * This is the only integer setting here; the tokens and query ids go through GenericStringProperty
 * as strings.
 */
var CronJobDB.ibFlexActivityTimeWindowInDays by GenericIntProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CRONJOB_FLEX_ACTIVITY_TIME_WINDOW_IN_DAYS)

var CronJobDB.ibFlexHandelsbestaetigungToken by GenericStringProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CRONJOB_FLEX_HANDELSBESTAETIGUNG_TOKEN)

var CronJobDB.ibFlexHandelsbestaetigungQueryId by GenericStringProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CRONJOB_FLEX_HANDELSBESTAETIGUNG_QUERY_ID)
