/*
 * Marker type for everything that EventManager can fire.
 */
package com.weldenor.trading.lot.business.event

interface Event
