/*
 * Builds the price-trigger condition of a TWS place-order request for subclasses. It fetches the
 * contract's details to get its conId, then fills a DataConditions record with the price as a
 * string, the comparison direction and the trigger method's code.
 */
package com.weldenor.trading.ib.tws.order.condition

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager

import generated.com.xorrus.trading.ib.tws.api.request.GeneratedPlaceOrderRequest

abstract class AbstractPriceCondition : OrderCondition() {

    protected enum class CompareOperator {
        LESS_THAN_OR_EQUAL,
        GREATER_THAN_OR_EQUAL
    }

    /**
     * The request carries ibCode, not the ordinal, because the codes skip values.
     */
    enum class TriggerMethod(val ibCode: Int) {
        DEFAULT(0),
        DOUBLE_BID_ASK(1),
        LAST(2),
        DOUBLE_LAST(3),
        BID_ASK(4),
        LAST_BID_ASK(7),
        MIDPOINT(8),
    }

    protected suspend fun createTwsDataCondition(
        price: XBigNum,
        compareOperator: CompareOperator,
        contract: Contract,
        exchange: String,
        triggerMethod: TriggerMethod
    ) : GeneratedPlaceOrderRequest.DataConditions {
        // The cast throws unless ContractManager.impl is a TwsContractManager. The call suspends
        // while the details are fetched.
        val contractDetails = (ContractManager.impl as TwsContractManager).fetchContractDetails(contract)
        return with(contractDetails) {
            // isMore is true only for GREATER_THAN_OR_EQUAL; LESS_THAN_OR_EQUAL sends false.
            GeneratedPlaceOrderRequest.DataConditions(
                type = OrderConditionType.Price.ibCode,
                conjunctionConnection = "a", // FIXME support OR
                isMore = (compareOperator == CompareOperator.GREATER_THAN_OR_EQUAL),
                value = price.toString(),
                conId = conId,
                exchange = exchange,
                triggerMethod = triggerMethod.ibCode
            )
        }
    }
}
