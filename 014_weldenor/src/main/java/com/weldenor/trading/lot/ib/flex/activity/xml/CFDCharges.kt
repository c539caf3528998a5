/*
 * Singleton with no fields; every reference is the same stateless instance.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object CFDCharges
