/*
 * IllegalStateException with a fixed message, marking that the positions hub ended.
 */
package com.weldenor.trading.ib.tws.api

class HubEndedException: IllegalStateException("Positions-Hub beendet")
