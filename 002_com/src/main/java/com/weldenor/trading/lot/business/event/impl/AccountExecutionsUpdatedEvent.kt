/*
 * Singleton event, so repeats within one collector collapse into one.
 */
package com.weldenor.trading.lot.business.event.impl

import com.weldenor.trading.lot.business.event.Event

data object AccountExecutionsUpdatedEvent : Event
