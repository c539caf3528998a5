/*
 * Adds host, port and client-id settings to ConnectionDB as delegated extension properties. Each
 * one hands the entity's genericContainer, a GenericContainerDB factory, the context "IB" and its
 * own key constant to a generic property delegate.
 */
package com.weldenor.trading.lot.ib.entity

import com.weldenor.trading.lot.business.entity.ConnectionDB
import com.weldenor.trading.lot.business.entity.GenericContainerDB
import com.weldenor.trading.lot.business.entity.generic.GenericIntProperty
import com.weldenor.trading.lot.business.entity.generic.GenericStringProperty

private const val CONNECTION_HOST = "CONNECTION_HOST"
private const val CONNECTION_PORT = "CONNECTION_PORT"
private const val CONNECTION_CLIENT_ID = "CONNECTION_CLIENT_ID"

var ConnectionDB.ibTwsHost by GenericStringProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CONNECTION_HOST)

/**
 * Port and client id use GenericIntProperty, so they are integers under the same "IB" context.
 */
var ConnectionDB.ibTwsPort by GenericIntProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CONNECTION_PORT)

var ConnectionDB.ibTwsClientId by GenericIntProperty({ genericContainer }, { GenericContainerDB(it) }, "IB", CONNECTION_CLIENT_ID)
