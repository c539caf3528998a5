/*
 * Stateless singleton with no properties, so none of the element's content is captured in it.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data object SLBCollaterals
