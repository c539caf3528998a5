/*
 * Turns a trade-confirmation XML stream into a FlexQueryResponse tree by declaring, for each
 * element, which attributes and child elements the handler should collect. Each def function is an
 * extension on CompoundHandler<*> that registers attribute readers and nested single or list child
 * definitions on its receiver, then returns a lambda that builds the model object from them. The
 * nesting follows the path FlexQueryResponse, FlexStatements, FlexStatement, TradeConfirms, and
 * then the Order, SymbolSummary and TradeConfirm rows. Nothing is constructed while definitions
 * are registered: an outer lambda calls its inner ones only when it is itself invoked.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation

import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.lot.common.stax.CompoundHandler
import com.weldenor.trading.lot.common.stax.attribute
import com.weldenor.trading.lot.common.stax.list
import com.weldenor.trading.lot.common.stax.single
import com.weldenor.trading.lot.common.stax.staks
import com.weldenor.trading.lot.common.stax.startDocument
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.FlexQueryResponse
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.FlexStatement
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.FlexStatements
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.Order
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.SymbolSummary
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.TradeConfirm
import com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml.TradeConfirms

import java.io.InputStream

/**
 * Silences the inspection that would flag the explicit public modifiers on the object and on
 * parse.
 */
@Suppress("RedundantVisibilityModifier")
public object TradeConfirmationXmlParser {

    /**
     * Single entry point of the object; every def function below is private and is reached only
     * through the definition passed to staks here.
     */
    public fun parse(
        inputStream: InputStream,
        strict: Boolean
    ): FlexQueryResponse {
        // The strict flag is passed through to staks unchanged; the result is whatever the lambda
        // from defDocument yields once staks has run it.
        return staks(inputStream, strict) { defDocument() }
    }

    /**
     * Root definition: it returns a lambda rather than a value, so the caller decides when the
     * response is assembled.
     */
    private fun CompoundHandler<*>.defDocument(): () -> FlexQueryResponse {
        // The startDocument block must itself return a lambda; that lambda is kept as
        // flexQueryResponse and called from the function's own returned lambda.
        val flexQueryResponse = startDocument {
            // Exactly one FlexQueryResponse element is expected below the document; its definition
            // is delegated to defFlexQueryResponse.
            val flexQueryResponse = single("FlexQueryResponse") { defFlexQueryResponse() }
            // The labelled return leaves the startDocument block, not defDocument, handing back a
            // producer that calls the single-element result.
            return@startDocument { flexQueryResponse() }
        }
        // This wrapper adds a second level of deferral; calling it calls the startDocument result,
        // which in turn calls the FlexQueryResponse producer.
        return { flexQueryResponse() }
    }

    /**
     * Maps the FlexQueryResponse element: two attributes kept as read, plus one required
     * FlexStatements child.
     */
    private fun CompoundHandler<*>.defFlexQueryResponse(): () -> FlexQueryResponse {
        // Attribute readers are registered before the child definition, and in the order their
        // values are later passed to the constructor.
        val queryName = attribute("queryName")
        val type = attribute("type")
        // single is used, so exactly one FlexStatements child is expected here, unlike the list
        // used for FlexStatement below.
        val flexStatements = single("FlexStatements") { defFlexStatements() }
        // Arguments are positional, so queryName, type and flexStatements must stay in the
        // constructor's parameter order.
        return { FlexQueryResponse(queryName(), type(), flexStatements()) }
    }

    /**
     * Maps FlexStatements: a count attribute converted to an integer and every FlexStatement child
     * in a list.
     */
    private fun CompoundHandler<*>.defFlexStatements(): () -> FlexStatements {
        // The count is taken from the attribute as converted by toInt; nothing here compares it
        // with the size of the list built on the next line.
        val count = attribute("count").toInt()
        // list gathers each FlexStatement child through defFlexStatement; unlike the TradeConfirms
        // lists this one is not marked optional.
        val flexStatements = list("FlexStatement") { defFlexStatement() }
        return { FlexStatements(count(), flexStatements()) }
    }

    /**
     * Maps one FlexStatement: account and period attributes, a date range, a generation timestamp
     * and an optional TradeConfirms child.
     */
    private fun CompoundHandler<*>.defFlexStatement(): () -> FlexStatement {
        val accountId = attribute("accountId")
        // fromDate and toDate are both converted with toLocalDate, while period stays the raw
        // attribute text.
        val fromDate = attribute("fromDate").toLocalDate()
        val toDate = attribute("toDate").toLocalDate()
        val period = attribute("period")
        // whenGenerated is converted with toLocalDateTime and, unlike TradeConfirm.dateTime, is
        // not turned into an Instant.
        val whenGenerated = attribute("whenGenerated").toLocalDateTime()
        // Because of optional(), a statement without a TradeConfirms child is passed on as null
        // rather than rejected; the FlexStatement constructor has to accept that null.
        val defTradeConfirms = single("TradeConfirms") { defTradeConfirms() }.optional()
        return { FlexStatement(accountId(), fromDate(), toDate(), period(), whenGenerated(), defTradeConfirms()) }
    }

    /**
     * Maps TradeConfirms: three optional child lists, one for each row type, each built by its own
     * def function.
     */
    private fun CompoundHandler<*>.defTradeConfirms(): () -> TradeConfirms {
        // Each list is marked optional so that a TradeConfirms element can omit any of the three
        // row kinds.
        val orders = list("Order") { defOrder() }.optional()
        val symbolSummaries = list("SymbolSummary") { defSymbolSummary() }.optional()
        val tradeConfirms = list("TradeConfirm") { defTradeConfirm() }.optional()
        // A missing list comes back as null and is replaced with emptyList(), so TradeConfirms
        // never holds null lists; for example, a TradeConfirms with only TradeConfirm rows yields
        // empty orders and symbolSummaries.
        return { TradeConfirms(orders() ?: emptyList(), symbolSummaries() ?: emptyList(), tradeConfirms() ?: emptyList()) }
    }

    /**
     * Maps an Order row, with every attribute kept as the raw value returned by attribute() and no
     * conversion, unlike SymbolSummary and TradeConfirm.
     */
    private fun CompoundHandler<*>.defOrder(): () -> Order {
        val accountId = attribute("accountId")
        val acctAlias = attribute("acctAlias")
        val model = attribute("model")
        val currency = attribute("currency")
        val assetCategory = attribute("assetCategory")
        val subCategory = attribute("subCategory")
        val symbol = attribute("symbol")
        val description = attribute("description")
        val conid = attribute("conid")
        val securityID = attribute("securityID")
        val securityIDType = attribute("securityIDType")
        val cusip = attribute("cusip")
        val isin = attribute("isin")
        val figi = attribute("figi")
        val listingExchange = attribute("listingExchange")
        val underlyingConid = attribute("underlyingConid")
        val underlyingSymbol = attribute("underlyingSymbol")
        val underlyingSecurityID = attribute("underlyingSecurityID")
        val underlyingListingExchange = attribute("underlyingListingExchange")
        val issuer = attribute("issuer")
        val issuerCountryCode = attribute("issuerCountryCode")
        // multiplier, strike, expiry and putCall stay unconverted here, whereas the other two row
        // types convert them.
        val multiplier = attribute("multiplier")
        val strike = attribute("strike")
        val expiry = attribute("expiry")
        val putCall = attribute("putCall")
        val principalAdjustFactor = attribute("principalAdjustFactor")
        val transactionType = attribute("transactionType")
        val tradeID = attribute("tradeID")
        val orderID = attribute("orderID")
        val execID = attribute("execID")
        val brokerageOrderID = attribute("brokerageOrderID")
        val orderReference = attribute("orderReference")
        val volatilityOrderLink = attribute("volatilityOrderLink")
        val clearingFirmID = attribute("clearingFirmID")
        val origTradePrice = attribute("origTradePrice")
        val origTradeDate = attribute("origTradeDate")
        val origTradeID = attribute("origTradeID")
        val extExecID = attribute("extExecID")
        val blockID = attribute("blockID")
        val orderTime = attribute("orderTime")
        val dateTime = attribute("dateTime")
        val reportDate = attribute("reportDate")
        val settleDate = attribute("settleDate")
        val tradeDate = attribute("tradeDate")
        val exchange = attribute("exchange")
        val buySell = attribute("buySell")
        val quantity = attribute("quantity")
        val price = attribute("price")
        val amount = attribute("amount")
        val proceeds = attribute("proceeds")
        val netCash = attribute("netCash")
        val netCashWithBillable = attribute("netCashWithBillable")
        val commission = attribute("commission")
        val brokerExecutionCommission = attribute("brokerExecutionCommission")
        val brokerClearingCommission = attribute("brokerClearingCommission")
        val thirdPartyExecutionCommission = attribute("thirdPartyExecutionCommission")
        val thirdPartyClearingCommission = attribute("thirdPartyClearingCommission")
        val thirdPartyRegulatoryCommission = attribute("thirdPartyRegulatoryCommission")
        val otherCommission = attribute("otherCommission")
        val commissionCurrency = attribute("commissionCurrency")
        val tax = attribute("tax")
        val code = attribute("code")
        val orderType = attribute("orderType")
        val levelOfDetail = attribute("levelOfDetail")
        val traderID = attribute("traderID")
        val isAPIOrder = attribute("isAPIOrder")
        val allocatedTo = attribute("allocatedTo")
        val accruedInt = attribute("accruedInt")
        val rfqID = attribute("rfqID")
        val serialNumber = attribute("serialNumber")
        val deliveryType = attribute("deliveryType")
        val commodityType = attribute("commodityType")
        val fineness = attribute("fineness")
        val weight = attribute("weight")
        // All arguments are positional and must match the Order constructor order exactly; adding
        // an attribute means registering it above and inserting its call at the same position
        // here.
        return { Order(
            accountId(), acctAlias(), model(), currency(), assetCategory(), subCategory(), symbol(), description(), conid(), securityID(),
            securityIDType(), cusip(), isin(), figi(), listingExchange(), underlyingConid(), underlyingSymbol(),
            underlyingSecurityID(), underlyingListingExchange(), issuer(), issuerCountryCode(), multiplier(), strike(),
            expiry(), putCall(), principalAdjustFactor(), transactionType(), tradeID(), orderID(), execID(), brokerageOrderID(),
            orderReference(), volatilityOrderLink(), clearingFirmID(), origTradePrice(), origTradeDate(), origTradeID(),
            extExecID(), blockID(), orderTime(), dateTime(), reportDate(), settleDate(), tradeDate(), exchange(),
            buySell(), quantity(), price(), amount(), proceeds(), netCash(), netCashWithBillable(), commission(),
            brokerExecutionCommission(), brokerClearingCommission(), thirdPartyExecutionCommission(), thirdPartyClearingCommission(),
            thirdPartyRegulatoryCommission(), otherCommission(), commissionCurrency(), tax(), code(), orderType(),
            levelOfDetail(), traderID(), isAPIOrder(), allocatedTo(), accruedInt(), rfqID(), serialNumber(),
            deliveryType(), commodityType(), fineness(), weight()
        ) }
    }

    /**
     * Maps a SymbolSummary row with the same attribute set as Order, converting only the
     * contract-identity fields to typed values and keeping the rest raw.
     */
    private fun CompoundHandler<*>.defSymbolSummary(): () -> SymbolSummary {
        val accountId = attribute("accountId")
        val acctAlias = attribute("acctAlias")
        val model = attribute("model")
        val currency = attribute("currency")
        val assetCategory = attribute("assetCategory")
        val subCategory = attribute("subCategory")
        val symbol = attribute("symbol")
        val description = attribute("description")
        // conid must convert to an integer, while underlyingConid on the next lines may be absent
        // and uses toIntOrNull.
        val conid = attribute("conid").toInt()
        val securityID = attribute("securityID")
        val securityIDType = attribute("securityIDType")
        val cusip = attribute("cusip")
        val isin = attribute("isin")
        val figi = attribute("figi")
        val listingExchange = attribute("listingExchange")
        // Only derivative rows carry an underlying contract, so the OrNull variant lets a missing
        // value become null instead of failing.
        val underlyingConid = attribute("underlyingConid").toIntOrNull()
        val underlyingSymbol = attribute("underlyingSymbol")
        val underlyingSecurityID = attribute("underlyingSecurityID")
        val underlyingListingExchange = attribute("underlyingListingExchange")
        val issuer = attribute("issuer")
        val issuerCountryCode = attribute("issuerCountryCode")
        // multiplier is required to convert with toXBigNum, while strike on the next line uses the
        // OrNull variant.
        val multiplier = attribute("multiplier").toXBigNum()
        // strike and expiry use the OrNull converters; TradeConfirm instead wraps its strike in
        // optional() and keeps expiry as text.
        val strike = attribute("strike").toXBigNumOrNull()
        val expiry = attribute("expiry").toLocalDateOrNull()
        // putCall is converted with toRight here, while TradeConfirm spells out its own mapping
        // with custom.
        val putCall = attribute("putCall").toRight()
        val principalAdjustFactor = attribute("principalAdjustFactor")
        val transactionType = attribute("transactionType")
        val tradeID = attribute("tradeID")
        val orderID = attribute("orderID")
        val execID = attribute("execID")
        val brokerageOrderID = attribute("brokerageOrderID")
        val orderReference = attribute("orderReference")
        val volatilityOrderLink = attribute("volatilityOrderLink")
        val clearingFirmID = attribute("clearingFirmID")
        val origTradePrice = attribute("origTradePrice")
        val origTradeDate = attribute("origTradeDate")
        val origTradeID = attribute("origTradeID")
        val extExecID = attribute("extExecID")
        val blockID = attribute("blockID")
        val orderTime = attribute("orderTime")
        val dateTime = attribute("dateTime")
        val reportDate = attribute("reportDate")
        val settleDate = attribute("settleDate")
        val tradeDate = attribute("tradeDate")
        val exchange = attribute("exchange")
        val buySell = attribute("buySell")
        // From here on, including quantity and price, SymbolSummary keeps every value raw;
        // TradeConfirm converts quantity, price and commission.
        val quantity = attribute("quantity")
        val price = attribute("price")
        val amount = attribute("amount")
        val proceeds = attribute("proceeds")
        val netCash = attribute("netCash")
        val netCashWithBillable = attribute("netCashWithBillable")
        val commission = attribute("commission")
        val brokerExecutionCommission = attribute("brokerExecutionCommission")
        val brokerClearingCommission = attribute("brokerClearingCommission")
        val thirdPartyExecutionCommission = attribute("thirdPartyExecutionCommission")
        val thirdPartyClearingCommission = attribute("thirdPartyClearingCommission")
        val thirdPartyRegulatoryCommission = attribute("thirdPartyRegulatoryCommission")
        val otherCommission = attribute("otherCommission")
        val commissionCurrency = attribute("commissionCurrency")
        val tax = attribute("tax")
        val code = attribute("code")
        val orderType = attribute("orderType")
        val levelOfDetail = attribute("levelOfDetail")
        val traderID = attribute("traderID")
        val isAPIOrder = attribute("isAPIOrder")
        val allocatedTo = attribute("allocatedTo")
        val accruedInt = attribute("accruedInt")
        val rfqID = attribute("rfqID")
        val serialNumber = attribute("serialNumber")
        val deliveryType = attribute("deliveryType")
        val commodityType = attribute("commodityType")
        val fineness = attribute("fineness")
        val weight = attribute("weight")
        // Positional call: argument order must track the SymbolSummary constructor, and each
        // argument is the converted reader defined above.
        return { SymbolSummary(
            accountId(), acctAlias(), model(), currency(), assetCategory(), subCategory(), symbol(), description(),
            conid(), securityID(), securityIDType(), cusip(), isin(), figi(), listingExchange(), underlyingConid(),
            underlyingSymbol(), underlyingSecurityID(), underlyingListingExchange(), issuer(), issuerCountryCode(),
            multiplier(), strike(), expiry(), putCall(), principalAdjustFactor(), transactionType(), tradeID(), orderID(),
            execID(), brokerageOrderID(), orderReference(), volatilityOrderLink(), clearingFirmID(), origTradePrice(),
            origTradeDate(), origTradeID(), extExecID(), blockID(), orderTime(), dateTime(), reportDate(), settleDate(),
            tradeDate(), exchange(), buySell(), quantity(), price(), amount(), proceeds(), netCash(), netCashWithBillable(),
            commission(), brokerExecutionCommission(), brokerClearingCommission(), thirdPartyExecutionCommission(),
            thirdPartyClearingCommission(), thirdPartyRegulatoryCommission(), otherCommission(), commissionCurrency(),
            tax(), code(), orderType(), levelOfDetail(), traderID(), isAPIOrder(), allocatedTo(), accruedInt(), rfqID(),
            serialNumber(), deliveryType(), commodityType(), fineness(), weight()
        ) }
    }

    /**
     * Maps a TradeConfirm row with the same attribute set as Order, converting identity, contract,
     * timestamp and money fields that later code relies on as typed values.
     */
    private fun CompoundHandler<*>.defTradeConfirm(): () -> TradeConfirm {
        val accountId = attribute("accountId")
        val acctAlias = attribute("acctAlias")
        val model = attribute("model")
        val currency = attribute("currency")
        val assetCategory = attribute("assetCategory")
        val subCategory = attribute("subCategory")
        val symbol = attribute("symbol")
        val description = attribute("description")
        // conid must be an integer and underlyingConid may be missing, the same as in
        // SymbolSummary.
        val conid = attribute("conid").toInt()
        val securityID = attribute("securityID")
        val securityIDType = attribute("securityIDType")
        val cusip = attribute("cusip")
        val isin = attribute("isin")
        val figi = attribute("figi")
        val listingExchange = attribute("listingExchange")
        val underlyingConid = attribute("underlyingConid").toIntOrNull()
        val underlyingSymbol = attribute("underlyingSymbol")
        val underlyingSecurityID = attribute("underlyingSecurityID")
        val underlyingListingExchange = attribute("underlyingListingExchange")
        val issuer = attribute("issuer")
        val issuerCountryCode = attribute("issuerCountryCode")
        val multiplier = attribute("multiplier").toXBigNum()
        // Here strike is converted with toXBigNum and then marked optional, so an absent value
        // yields null rather than going through toXBigNumOrNull.
        val strike = attribute("strike").toXBigNum().optional()
        // expiry stays unconverted text in TradeConfirm, unlike the toLocalDateOrNull conversion
        // in SymbolSummary.
        val expiry = attribute("expiry")
        // custom maps the raw text to a nullable Right: "C" gives Right.CALL, "P" gives Right.PUT,
        // and an empty string gives null for rows that are not options.
        val putCall = attribute("putCall").custom {
            // Any other value, for example "X", makes error throw an IllegalStateException whose
            // message quotes that value.
            when (it) {
                "" -> null
                "C" -> Right.CALL
                "P" -> Right.PUT
                else -> error("constant '$it' not supported")
            }
        }
        val principalAdjustFactor = attribute("principalAdjustFactor")
        val transactionType = attribute("transactionType")
        val tradeID = attribute("tradeID")
        val orderID = attribute("orderID")
        val execID = attribute("execID")
        val brokerageOrderID = attribute("brokerageOrderID")
        val orderReference = attribute("orderReference")
        val volatilityOrderLink = attribute("volatilityOrderLink")
        val clearingFirmID = attribute("clearingFirmID")
        val origTradePrice = attribute("origTradePrice")
        val origTradeDate = attribute("origTradeDate")
        val origTradeID = attribute("origTradeID")
        val extExecID = attribute("extExecID")
        val blockID = attribute("blockID")
        val orderTime = attribute("orderTime")
        // The timestamp is read as a LocalDateTime and then converted to an Instant with
        // toInstantWithFlexDefaultTimeZone, so the model holds a point in time rather than a local
        // time.
        val dateTime = attribute("dateTime").toLocalDateTime().toInstantWithFlexDefaultTimeZone()
        val reportDate = attribute("reportDate")
        val settleDate = attribute("settleDate")
        val tradeDate = attribute("tradeDate")
        val exchange = attribute("exchange")
        val buySell = attribute("buySell")
        // quantity and price are converted with toXBigNum and so must be present; amount, proceeds
        // and netCash below remain raw.
        val quantity = attribute("quantity").toXBigNum()
        val price = attribute("price").toXBigNum()
        val amount = attribute("amount")
        val proceeds = attribute("proceeds")
        val netCash = attribute("netCash")
        val netCashWithBillable = attribute("netCashWithBillable")
        // Only commission is converted, while the broker, third-party and other commission parts
        // that follow remain raw.
        val commission = attribute("commission").toXBigNum()
        val brokerExecutionCommission = attribute("brokerExecutionCommission")
        val brokerClearingCommission = attribute("brokerClearingCommission")
        val thirdPartyExecutionCommission = attribute("thirdPartyExecutionCommission")
        val thirdPartyClearingCommission = attribute("thirdPartyClearingCommission")
        val thirdPartyRegulatoryCommission = attribute("thirdPartyRegulatoryCommission")
        val otherCommission = attribute("otherCommission")
        val commissionCurrency = attribute("commissionCurrency")
        val tax = attribute("tax")
        val code = attribute("code")
        val orderType = attribute("orderType")
        val levelOfDetail = attribute("levelOfDetail")
        val traderID = attribute("traderID")
        val isAPIOrder = attribute("isAPIOrder")
        val allocatedTo = attribute("allocatedTo")
        val accruedInt = attribute("accruedInt")
        val rfqID = attribute("rfqID")
        val serialNumber = attribute("serialNumber")
        val deliveryType = attribute("deliveryType")
        val commodityType = attribute("commodityType")
        val fineness = attribute("fineness")
        val weight = attribute("weight")
        // Positional call: argument order must match the TradeConfirm constructor, with the
        // converted values (conid, multiplier, strike, putCall, dateTime, quantity, price,
        // commission) in their same slots.
        return { TradeConfirm(
            accountId(), acctAlias(), model(), currency(), assetCategory(), subCategory(), symbol(), description(),
            conid(), securityID(), securityIDType(), cusip(), isin(), figi(), listingExchange(), underlyingConid(),
            underlyingSymbol(), underlyingSecurityID(), underlyingListingExchange(), issuer(), issuerCountryCode(),
            multiplier(), strike(), expiry(), putCall(), principalAdjustFactor(), transactionType(), tradeID(), orderID(),
            execID(), brokerageOrderID(), orderReference(), volatilityOrderLink(), clearingFirmID(), origTradePrice(),
            origTradeDate(), origTradeID(), extExecID(), blockID(), orderTime(), dateTime(), reportDate(), settleDate(),
            tradeDate(), exchange(), buySell(), quantity(), price(), amount(), proceeds(), netCash(), netCashWithBillable(),
            commission(), brokerExecutionCommission(), brokerClearingCommission(), thirdPartyExecutionCommission(),
            thirdPartyClearingCommission(), thirdPartyRegulatoryCommission(), otherCommission(), commissionCurrency(),
            tax(), code(), orderType(), levelOfDetail(), traderID(), isAPIOrder(), allocatedTo(), accruedInt(), rfqID(),
            serialNumber(), deliveryType(), commodityType(), fineness(), weight()
        ) }
    }

}
