/*
 * Maps rows of the ib_tws_execution table to an Ebean entity bean whose persistent reads and
 * writes can be routed through an EntityBeanIntercept. Each of the 34 properties has a fixed
 * index. That index is shared by _ebean_props, the preGetter, preSetter and setLoadedProperty
 * calls, and the four index switches, so the intercept can track which properties are loaded and
 * which have changed. Public getX/setX methods call the intercepting _ebean_get_/_ebean_set_
 * accessors, while the _ebean_getni_/_ebean_setni_ pair reads and fills fields without change
 * tracking, which _ebean_setField uses. The shares property is the exception: its own accessors
 * intercept, and a reflective Field gives raw access. Equality and hash code rest on an identity
 * cached from uuid.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

import io.ebean.annotation.NotNull
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import io.ebean.common.BeanList

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * A property's index must change in step everywhere it appears when a persistent field is added,
 * removed or reordered. That means its position in _ebean_props, its preGetter, preSetter and
 * setLoadedProperty calls, and its branch in all four index switches; a mismatch makes the
 * intercept load or mark the wrong property.
 */
@Entity
@Table(name = "ib_tws_execution")
class IbTwsExecutionDB : EntityBean {
    /**
     * uuid is index 0, the one _ebean_getIdentity reads for equality; the public constructor fills
     * it with Uuid.random(), so only instances from the protected constructor start with it null.
     */
    @Id
    @NotNull
    private var uuid: Uuid? = null
    /**
     * Starts at 0 under both constructors and, unlike most fields, is a non-null Long, so its
     * setters and the index switches never hold null for index 1.
     */
    @Version
    private var version: kotlin.Long = 0
    private var symbol: kotlin.String? = null
    @Column(name = "account_id")
    private var accountId: kotlin.String? = null
    @Column(name = "perm_id")
    private var permId: kotlin.Int? = null
    @Column(name = "ev_multiplier")
    private var evMultiplier: XBigNum? = null
    @Column(name = "last_liquidity")
    private var lastLiquidity: kotlin.Int? = null
    @Column(name = "model_code")
    private var modelCode: kotlin.String? = null
    @Column(name = "ev_rule")
    private var evRule: kotlin.String? = null
    @Column(name = "order_ref")
    private var orderRef: kotlin.String? = null
    @Column(name = "avg_price")
    private var avgPrice: XBigNum? = null
    @Column(name = "cum_qty")
    private var cumQty: XBigNum? = null
    private var liquidation: kotlin.Int? = null
    @Column(name = "client_id")
    private var clientId: kotlin.Int? = null
    @Column(name = "yield_redemption_date")
    private var yieldRedemptionDate: kotlin.Int? = null
    private var yield: XBigNum? = null
    @Column(name = "realized_pnl")
    private var realizedPNL: XBigNum? = null
    private var currency: kotlin.String? = null
    @Column(name = "commission_currency")
    private var commissionCurrency: kotlin.String? = null
    private var commission: XBigNum? = null
    private var price: XBigNum? = null
    private var settlement: XBigNum? = null
    var shares: XBigNum? = null
        // Callers read and write shares as a property: both go through the interception, so a
        // change is marked dirty and saved, and an unloaded value is fetched. Raw access goes
        // through SHARES_FIELD; the JVM names keep clear of getShares/setShares below.
        @JvmName("_ebean_prop_getShares") get() {
            // preGetter(22) runs before the backing field is returned, so whatever the intercept
            // does for an unloaded index 22 happens first, and 22 must stay the position of
            // "shares" in _ebean_props.
            _ebean_intercept.preGetter(22)
            return field
        }
        @JvmName("_ebean_prop_setShares") set(value) {
            // Inside this setter, shares calls the getter above rather than reading the backing
            // field, so the old value handed to preSetter is read after preGetter(22), as the
            // other setters do through their _ebean_get_ method.
            _ebean_intercept.preSetter(true, 22, shares, value)
            field = value
        }
    @Column(name = "fx_rate_price")
    private var fxRatePrice: XBigNum? = null
    @Column(name = "fx_rate_commission")
    private var fxRateCommission: XBigNum? = null
    private var side: kotlin.String? = null
    @Column(name = "execution_exchange")
    private var executionExchange: kotlin.String? = null
    /**
     * The constructor sets only creationTimestamp, so time stays null until a caller or a load
     * fills it.
     */
    private var time: Instant? = null
    @Column(name = "exec_id")
    private var execId: kotlin.String? = null
    @Column(name = "creation_timestamp")
    @NotNull
    private var creationTimestamp: Instant? = null
    /**
     * ignored and assigned are non-null Booleans defaulting to false, so a fresh bean reads false
     * rather than null, and _ebean_setField casts their values to kotlin.Boolean.
     */
    private var ignored: kotlin.Boolean = false
    private var assigned: kotlin.Boolean = false
    private var multiplier: XBigNum? = null
    /**
     * With mappedBy, the ibTwsExecution field of ExecutionAssociationDB owns this relationship
     * under JPA rules; the list starts null here and _ebean_get_associations creates it on first
     * intercepted read.
     */
    @OneToMany(mappedBy = "ibTwsExecution")
    @NotNull
    private var associations: MutableList<ExecutionAssociationDB>? = null

    /**
     * The field initializers above have already run when this body starts, writing their defaults
     * directly without interception. The intercept is assigned first because both following
     * setters call it; setting uuid and creationTimestamp through the intercepting setters lets
     * preSetter see both as set.
     */
    constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        _ebean_set_uuid(Uuid.random())
        _ebean_set_creationTimestamp(Clock.System.now())
    }

    /**
     * Gives an InterceptReadOnly and leaves uuid and creationTimestamp null; the argument is never
     * read and only selects this overload, which _ebean_newInstanceReadOnly uses.
     */
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    /**
     * Returns the companion array itself, so position i names the property that index i means in
     * every switch below.
     */
    override fun _ebean_getPropertyNames(): Array<kotlin.String> {
        return _ebean_props
    }

    /**
     * A pos outside 0..33 throws ArrayIndexOutOfBoundsException from the array access.
     */
    override fun _ebean_getPropertyName(pos: Int): kotlin.String {
        return _ebean_props[pos]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    override fun _ebean_intercept(): EntityBeanIntercept {
        if (_ebean_intercept == null) {
            this._ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept
    }

    /**
     * Calls preGetId instead of preGetter, so reads of the id go through a separate intercept hook
     * from every other property; getUuid and _ebean_getFieldIntercept(0) both land here.
     */
    protected fun _ebean_get_uuid(): Uuid? {
        _ebean_intercept.preGetId()
        return uuid
    }

    /**
     * Passes false as the first preSetter argument, where the other scalar setters pass true, and
     * hands over the raw uuid field as the old value instead of reading it through an intercepting
     * getter. The public constructor also runs this path.
     */
    protected fun _ebean_set_uuid(newValue: Uuid?) {
        _ebean_intercept.preSetter(false, 0, uuid, newValue)
        uuid = newValue
    }

    /**
     * Returns the field with no intercept call at all; _ebean_getField and toString read the same
     * raw fields directly.
     */
    protected fun _ebean_getni_uuid(): Uuid? {
        return uuid
    }

    /**
     * Stores first, then calls setLoadedProperty with the field's index, marking it loaded without
     * recording a change; _ebean_setField routes each index through one of these setni writers.
     */
    protected fun _ebean_setni_uuid(_newValue: Uuid?) {
        uuid = _newValue
        _ebean_intercept.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): kotlin.Long {
        _ebean_intercept.preGetter(1)
        return version
    }

    /**
     * From here through multiplier, each setter reads the old value through its own _ebean_get_
     * method, so preGetter runs for the same index before preSetter(true, index, old, new) sees
     * both values.
     */
    protected fun _ebean_set_version(newValue: kotlin.Long) {
        _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
        version = newValue
    }

    protected fun _ebean_getni_version(): kotlin.Long {
        return version
    }

    protected fun _ebean_setni_version(_newValue: kotlin.Long) {
        version = _newValue
        _ebean_intercept.setLoadedProperty(1)
    }

    /**
     * preGetter(2) runs before the field is read, so any intercept action for an unloaded symbol
     * happens before the value is returned.
     */
    protected fun _ebean_get_symbol(): kotlin.String? {
        _ebean_intercept.preGetter(2)
        return symbol
    }

    /**
     * Example: setSymbol("X") runs preGetter(2), then preSetter(true, 2, old, "X"), and only then
     * assigns the field, so an exception thrown by either intercept call leaves symbol unchanged.
     */
    protected fun _ebean_set_symbol(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 2, _ebean_get_symbol(), newValue)
        symbol = newValue
    }

    protected fun _ebean_getni_symbol(): kotlin.String? {
        return symbol
    }

    protected fun _ebean_setni_symbol(_newValue: kotlin.String?) {
        symbol = _newValue
        _ebean_intercept.setLoadedProperty(2)
    }

    protected fun _ebean_get_accountId(): kotlin.String? {
        _ebean_intercept.preGetter(3)
        return accountId
    }

    protected fun _ebean_set_accountId(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 3, _ebean_get_accountId(), newValue)
        accountId = newValue
    }

    protected fun _ebean_getni_accountId(): kotlin.String? {
        return accountId
    }

    protected fun _ebean_setni_accountId(_newValue: kotlin.String?) {
        accountId = _newValue
        _ebean_intercept.setLoadedProperty(3)
    }

    protected fun _ebean_get_permId(): kotlin.Int? {
        _ebean_intercept.preGetter(4)
        return permId
    }

    /**
     * permId is an Int?, so setPermId(null) reaches preSetter as a change from the old value to
     * null, and _ebean_setField(4, null) passes its cast.
     */
    protected fun _ebean_set_permId(newValue: kotlin.Int?) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_permId(), newValue)
        permId = newValue
    }

    protected fun _ebean_getni_permId(): kotlin.Int? {
        return permId
    }

    protected fun _ebean_setni_permId(_newValue: kotlin.Int?) {
        permId = _newValue
        _ebean_intercept.setLoadedProperty(4)
    }

    protected fun _ebean_get_evMultiplier(): XBigNum? {
        _ebean_intercept.preGetter(5)
        return evMultiplier
    }

    protected fun _ebean_set_evMultiplier(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 5, _ebean_get_evMultiplier(), newValue)
        evMultiplier = newValue
    }

    protected fun _ebean_getni_evMultiplier(): XBigNum? {
        return evMultiplier
    }

    protected fun _ebean_setni_evMultiplier(_newValue: XBigNum?) {
        evMultiplier = _newValue
        _ebean_intercept.setLoadedProperty(5)
    }

    protected fun _ebean_get_lastLiquidity(): kotlin.Int? {
        _ebean_intercept.preGetter(6)
        return lastLiquidity
    }

    protected fun _ebean_set_lastLiquidity(newValue: kotlin.Int?) {
        _ebean_intercept.preSetter(true, 6, _ebean_get_lastLiquidity(), newValue)
        lastLiquidity = newValue
    }

    protected fun _ebean_getni_lastLiquidity(): kotlin.Int? {
        return lastLiquidity
    }

    protected fun _ebean_setni_lastLiquidity(_newValue: kotlin.Int?) {
        lastLiquidity = _newValue
        _ebean_intercept.setLoadedProperty(6)
    }

    protected fun _ebean_get_modelCode(): kotlin.String? {
        _ebean_intercept.preGetter(7)
        return modelCode
    }

    protected fun _ebean_set_modelCode(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 7, _ebean_get_modelCode(), newValue)
        modelCode = newValue
    }

    protected fun _ebean_getni_modelCode(): kotlin.String? {
        return modelCode
    }

    protected fun _ebean_setni_modelCode(_newValue: kotlin.String?) {
        modelCode = _newValue
        _ebean_intercept.setLoadedProperty(7)
    }

    protected fun _ebean_get_evRule(): kotlin.String? {
        _ebean_intercept.preGetter(8)
        return evRule
    }

    protected fun _ebean_set_evRule(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 8, _ebean_get_evRule(), newValue)
        evRule = newValue
    }

    protected fun _ebean_getni_evRule(): kotlin.String? {
        return evRule
    }

    protected fun _ebean_setni_evRule(_newValue: kotlin.String?) {
        evRule = _newValue
        _ebean_intercept.setLoadedProperty(8)
    }

    protected fun _ebean_get_orderRef(): kotlin.String? {
        _ebean_intercept.preGetter(9)
        return orderRef
    }

    protected fun _ebean_set_orderRef(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 9, _ebean_get_orderRef(), newValue)
        orderRef = newValue
    }

    protected fun _ebean_getni_orderRef(): kotlin.String? {
        return orderRef
    }

    protected fun _ebean_setni_orderRef(_newValue: kotlin.String?) {
        orderRef = _newValue
        _ebean_intercept.setLoadedProperty(9)
    }

    protected fun _ebean_get_avgPrice(): XBigNum? {
        _ebean_intercept.preGetter(10)
        return avgPrice
    }

    protected fun _ebean_set_avgPrice(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 10, _ebean_get_avgPrice(), newValue)
        avgPrice = newValue
    }

    protected fun _ebean_getni_avgPrice(): XBigNum? {
        return avgPrice
    }

    protected fun _ebean_setni_avgPrice(_newValue: XBigNum?) {
        avgPrice = _newValue
        _ebean_intercept.setLoadedProperty(10)
    }

    protected fun _ebean_get_cumQty(): XBigNum? {
        _ebean_intercept.preGetter(11)
        return cumQty
    }

    protected fun _ebean_set_cumQty(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 11, _ebean_get_cumQty(), newValue)
        cumQty = newValue
    }

    protected fun _ebean_getni_cumQty(): XBigNum? {
        return cumQty
    }

    protected fun _ebean_setni_cumQty(_newValue: XBigNum?) {
        cumQty = _newValue
        _ebean_intercept.setLoadedProperty(11)
    }

    protected fun _ebean_get_liquidation(): kotlin.Int? {
        _ebean_intercept.preGetter(12)
        return liquidation
    }

    protected fun _ebean_set_liquidation(newValue: kotlin.Int?) {
        _ebean_intercept.preSetter(true, 12, _ebean_get_liquidation(), newValue)
        liquidation = newValue
    }

    protected fun _ebean_getni_liquidation(): kotlin.Int? {
        return liquidation
    }

    protected fun _ebean_setni_liquidation(_newValue: kotlin.Int?) {
        liquidation = _newValue
        _ebean_intercept.setLoadedProperty(12)
    }

    protected fun _ebean_get_clientId(): kotlin.Int? {
        _ebean_intercept.preGetter(13)
        return clientId
    }

    protected fun _ebean_set_clientId(newValue: kotlin.Int?) {
        _ebean_intercept.preSetter(true, 13, _ebean_get_clientId(), newValue)
        clientId = newValue
    }

    protected fun _ebean_getni_clientId(): kotlin.Int? {
        return clientId
    }

    protected fun _ebean_setni_clientId(_newValue: kotlin.Int?) {
        clientId = _newValue
        _ebean_intercept.setLoadedProperty(13)
    }

    protected fun _ebean_get_yieldRedemptionDate(): kotlin.Int? {
        _ebean_intercept.preGetter(14)
        return yieldRedemptionDate
    }

    protected fun _ebean_set_yieldRedemptionDate(newValue: kotlin.Int?) {
        _ebean_intercept.preSetter(true, 14, _ebean_get_yieldRedemptionDate(), newValue)
        yieldRedemptionDate = newValue
    }

    protected fun _ebean_getni_yieldRedemptionDate(): kotlin.Int? {
        return yieldRedemptionDate
    }

    protected fun _ebean_setni_yieldRedemptionDate(_newValue: kotlin.Int?) {
        yieldRedemptionDate = _newValue
        _ebean_intercept.setLoadedProperty(14)
    }

    protected fun _ebean_get_yield(): XBigNum? {
        _ebean_intercept.preGetter(15)
        return yield
    }

    protected fun _ebean_set_yield(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 15, _ebean_get_yield(), newValue)
        yield = newValue
    }

    protected fun _ebean_getni_yield(): XBigNum? {
        return yield
    }

    protected fun _ebean_setni_yield(_newValue: XBigNum?) {
        yield = _newValue
        _ebean_intercept.setLoadedProperty(15)
    }

    protected fun _ebean_get_realizedPNL(): XBigNum? {
        _ebean_intercept.preGetter(16)
        return realizedPNL
    }

    protected fun _ebean_set_realizedPNL(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 16, _ebean_get_realizedPNL(), newValue)
        realizedPNL = newValue
    }

    protected fun _ebean_getni_realizedPNL(): XBigNum? {
        return realizedPNL
    }

    protected fun _ebean_setni_realizedPNL(_newValue: XBigNum?) {
        realizedPNL = _newValue
        _ebean_intercept.setLoadedProperty(16)
    }

    protected fun _ebean_get_currency(): kotlin.String? {
        _ebean_intercept.preGetter(17)
        return currency
    }

    protected fun _ebean_set_currency(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 17, _ebean_get_currency(), newValue)
        currency = newValue
    }

    protected fun _ebean_getni_currency(): kotlin.String? {
        return currency
    }

    protected fun _ebean_setni_currency(_newValue: kotlin.String?) {
        currency = _newValue
        _ebean_intercept.setLoadedProperty(17)
    }

    protected fun _ebean_get_commissionCurrency(): kotlin.String? {
        _ebean_intercept.preGetter(18)
        return commissionCurrency
    }

    protected fun _ebean_set_commissionCurrency(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 18, _ebean_get_commissionCurrency(), newValue)
        commissionCurrency = newValue
    }

    protected fun _ebean_getni_commissionCurrency(): kotlin.String? {
        return commissionCurrency
    }

    protected fun _ebean_setni_commissionCurrency(_newValue: kotlin.String?) {
        commissionCurrency = _newValue
        _ebean_intercept.setLoadedProperty(18)
    }

    protected fun _ebean_get_commission(): XBigNum? {
        _ebean_intercept.preGetter(19)
        return commission
    }

    protected fun _ebean_set_commission(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 19, _ebean_get_commission(), newValue)
        commission = newValue
    }

    protected fun _ebean_getni_commission(): XBigNum? {
        return commission
    }

    protected fun _ebean_setni_commission(_newValue: XBigNum?) {
        commission = _newValue
        _ebean_intercept.setLoadedProperty(19)
    }

    protected fun _ebean_get_price(): XBigNum? {
        _ebean_intercept.preGetter(20)
        return price
    }

    protected fun _ebean_set_price(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 20, _ebean_get_price(), newValue)
        price = newValue
    }

    protected fun _ebean_getni_price(): XBigNum? {
        return price
    }

    protected fun _ebean_setni_price(_newValue: XBigNum?) {
        price = _newValue
        _ebean_intercept.setLoadedProperty(20)
    }

    protected fun _ebean_get_settlement(): XBigNum? {
        _ebean_intercept.preGetter(21)
        return settlement
    }

    protected fun _ebean_set_settlement(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 21, _ebean_get_settlement(), newValue)
        settlement = newValue
    }

    protected fun _ebean_getni_settlement(): XBigNum? {
        return settlement
    }

    protected fun _ebean_setni_settlement(_newValue: XBigNum?) {
        settlement = _newValue
        _ebean_intercept.setLoadedProperty(21)
    }

    // The property accessors of shares intercept; these two pass the interception on to them.
    protected fun _ebean_get_shares(): XBigNum? {
        // Reading the property here runs preGetter(22) inside the property getter, the same work
        // the other _ebean_get_ methods do inline.
        return shares
    }

    protected fun _ebean_set_shares(newValue: XBigNum?) {
        shares = newValue
    }

    /**
     * Uses reflection because naming shares here would call the intercepting property getter; the
     * cast lets a null field through.
     */
    protected fun _ebean_getni_shares(): XBigNum? {
        return SHARES_FIELD.get(this) as XBigNum?
    }

    /**
     * Writes the backing field reflectively, bypassing the property setter and its preSetter call,
     * then marks index 22 loaded as the other setni writers do.
     */
    protected fun _ebean_setni_shares(_newValue: XBigNum?) {
        SHARES_FIELD.set(this, _newValue)
        _ebean_intercept.setLoadedProperty(22)
    }

    protected fun _ebean_get_fxRatePrice(): XBigNum? {
        _ebean_intercept.preGetter(23)
        return fxRatePrice
    }

    protected fun _ebean_set_fxRatePrice(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 23, _ebean_get_fxRatePrice(), newValue)
        fxRatePrice = newValue
    }

    protected fun _ebean_getni_fxRatePrice(): XBigNum? {
        return fxRatePrice
    }

    protected fun _ebean_setni_fxRatePrice(_newValue: XBigNum?) {
        fxRatePrice = _newValue
        _ebean_intercept.setLoadedProperty(23)
    }

    protected fun _ebean_get_fxRateCommission(): XBigNum? {
        _ebean_intercept.preGetter(24)
        return fxRateCommission
    }

    protected fun _ebean_set_fxRateCommission(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 24, _ebean_get_fxRateCommission(), newValue)
        fxRateCommission = newValue
    }

    protected fun _ebean_getni_fxRateCommission(): XBigNum? {
        return fxRateCommission
    }

    protected fun _ebean_setni_fxRateCommission(_newValue: XBigNum?) {
        fxRateCommission = _newValue
        _ebean_intercept.setLoadedProperty(24)
    }

    protected fun _ebean_get_side(): kotlin.String? {
        _ebean_intercept.preGetter(25)
        return side
    }

    protected fun _ebean_set_side(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 25, _ebean_get_side(), newValue)
        side = newValue
    }

    protected fun _ebean_getni_side(): kotlin.String? {
        return side
    }

    protected fun _ebean_setni_side(_newValue: kotlin.String?) {
        side = _newValue
        _ebean_intercept.setLoadedProperty(25)
    }

    protected fun _ebean_get_executionExchange(): kotlin.String? {
        _ebean_intercept.preGetter(26)
        return executionExchange
    }

    protected fun _ebean_set_executionExchange(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 26, _ebean_get_executionExchange(), newValue)
        executionExchange = newValue
    }

    protected fun _ebean_getni_executionExchange(): kotlin.String? {
        return executionExchange
    }

    protected fun _ebean_setni_executionExchange(_newValue: kotlin.String?) {
        executionExchange = _newValue
        _ebean_intercept.setLoadedProperty(26)
    }

    protected fun _ebean_get_time(): Instant? {
        _ebean_intercept.preGetter(27)
        return time
    }

    protected fun _ebean_set_time(newValue: Instant?) {
        _ebean_intercept.preSetter(true, 27, _ebean_get_time(), newValue)
        time = newValue
    }

    protected fun _ebean_getni_time(): Instant? {
        return time
    }

    protected fun _ebean_setni_time(_newValue: Instant?) {
        time = _newValue
        _ebean_intercept.setLoadedProperty(27)
    }

    protected fun _ebean_get_execId(): kotlin.String? {
        _ebean_intercept.preGetter(28)
        return execId
    }

    protected fun _ebean_set_execId(newValue: kotlin.String?) {
        _ebean_intercept.preSetter(true, 28, _ebean_get_execId(), newValue)
        execId = newValue
    }

    protected fun _ebean_getni_execId(): kotlin.String? {
        return execId
    }

    protected fun _ebean_setni_execId(_newValue: kotlin.String?) {
        execId = _newValue
        _ebean_intercept.setLoadedProperty(28)
    }

    protected fun _ebean_get_creationTimestamp(): Instant? {
        _ebean_intercept.preGetter(29)
        return creationTimestamp
    }

    /**
     * Also runs from the public constructor, where the old-value read calls preGetter(29) on the
     * just-created intercept before the first timestamp is stored.
     */
    protected fun _ebean_set_creationTimestamp(newValue: Instant?) {
        _ebean_intercept.preSetter(true, 29, _ebean_get_creationTimestamp(), newValue)
        creationTimestamp = newValue
    }

    protected fun _ebean_getni_creationTimestamp(): Instant? {
        return creationTimestamp
    }

    protected fun _ebean_setni_creationTimestamp(_newValue: Instant?) {
        creationTimestamp = _newValue
        _ebean_intercept.setLoadedProperty(29)
    }

    /**
     * Since ignored cannot be null, a fresh or read-only bean returns false here until a value is
     * set or loaded.
     */
    protected fun _ebean_get_ignored(): kotlin.Boolean {
        _ebean_intercept.preGetter(30)
        return ignored
    }

    protected fun _ebean_set_ignored(newValue: kotlin.Boolean) {
        _ebean_intercept.preSetter(true, 30, _ebean_get_ignored(), newValue)
        ignored = newValue
    }

    protected fun _ebean_getni_ignored(): kotlin.Boolean {
        return ignored
    }

    protected fun _ebean_setni_ignored(_newValue: kotlin.Boolean) {
        ignored = _newValue
        _ebean_intercept.setLoadedProperty(30)
    }

    protected fun _ebean_get_assigned(): kotlin.Boolean {
        _ebean_intercept.preGetter(31)
        return assigned
    }

    protected fun _ebean_set_assigned(newValue: kotlin.Boolean) {
        _ebean_intercept.preSetter(true, 31, _ebean_get_assigned(), newValue)
        assigned = newValue
    }

    protected fun _ebean_getni_assigned(): kotlin.Boolean {
        return assigned
    }

    protected fun _ebean_setni_assigned(_newValue: kotlin.Boolean) {
        assigned = _newValue
        _ebean_intercept.setLoadedProperty(31)
    }

    protected fun _ebean_get_multiplier(): XBigNum? {
        _ebean_intercept.preGetter(32)
        return multiplier
    }

    protected fun _ebean_set_multiplier(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 32, _ebean_get_multiplier(), newValue)
        multiplier = newValue
    }

    protected fun _ebean_getni_multiplier(): XBigNum? {
        return multiplier
    }

    protected fun _ebean_setni_multiplier(_newValue: XBigNum?) {
        multiplier = _newValue
        _ebean_intercept.setLoadedProperty(32)
    }

    /**
     * After preGetter(33), a missing list is replaced with an empty BeanList and
     * initialisedMany(33) is called, so this method never returns null; getAssociations relies on
     * that for its !!.
     */
    protected fun _ebean_get_associations(): MutableList<ExecutionAssociationDB>? {
        _ebean_intercept.preGetter(33)
        if (associations == null) {
            associations = BeanList()
            _ebean_intercept.initialisedMany(33)
        }
        return associations
    }

    /**
     * Uses preSetterMany with the raw list as the old value, not _ebean_get_associations, so
     * replacing the list does not first create an empty BeanList.
     */
    protected fun _ebean_set_associations(newValue: MutableList<ExecutionAssociationDB>?) {
        _ebean_intercept.preSetterMany(false, 33, associations, newValue)
        associations = newValue
    }

    protected fun _ebean_getni_associations(): MutableList<ExecutionAssociationDB>? {
        return associations
    }

    /**
     * Stores the list as given, null included, and marks index 33 loaded; a later
     * _ebean_get_associations would then swap a null for a fresh BeanList.
     */
    protected fun _ebean_setni_associations(_newValue: MutableList<ExecutionAssociationDB>?) {
        associations = _newValue
        _ebean_intercept.setLoadedProperty(33)
    }

    /**
     * The !! throws NullPointerException when uuid is null, which can happen on a read-only
     * instance before index 0 is loaded, or after _ebean_setField(0, null).
     */
    fun getUuid(): Uuid {
        return _ebean_get_uuid()!!
    }

    fun setUuid(uuid: Uuid) {
        _ebean_set_uuid(uuid)
    }

    fun getVersion(): kotlin.Long {
        return _ebean_get_version()
    }

    fun setVersion(version: kotlin.Long) {
        _ebean_set_version(version)
    }

    fun getSymbol(): kotlin.String? {
        return _ebean_get_symbol()
    }

    fun setSymbol(symbol: kotlin.String?) {
        _ebean_set_symbol(symbol)
    }

    fun getAccountId(): kotlin.String? {
        return _ebean_get_accountId()
    }

    fun setAccountId(accountId: kotlin.String?) {
        _ebean_set_accountId(accountId)
    }

    fun getPermId(): kotlin.Int? {
        return _ebean_get_permId()
    }

    fun setPermId(permId: kotlin.Int?) {
        _ebean_set_permId(permId)
    }

    fun getEvMultiplier(): XBigNum? {
        return _ebean_get_evMultiplier()
    }

    fun setEvMultiplier(evMultiplier: XBigNum?) {
        _ebean_set_evMultiplier(evMultiplier)
    }

    fun getLastLiquidity(): kotlin.Int? {
        return _ebean_get_lastLiquidity()
    }

    fun setLastLiquidity(lastLiquidity: kotlin.Int?) {
        _ebean_set_lastLiquidity(lastLiquidity)
    }

    fun getModelCode(): kotlin.String? {
        return _ebean_get_modelCode()
    }

    fun setModelCode(modelCode: kotlin.String?) {
        _ebean_set_modelCode(modelCode)
    }

    fun getEvRule(): kotlin.String? {
        return _ebean_get_evRule()
    }

    fun setEvRule(evRule: kotlin.String?) {
        _ebean_set_evRule(evRule)
    }

    fun getOrderRef(): kotlin.String? {
        return _ebean_get_orderRef()
    }

    fun setOrderRef(orderRef: kotlin.String?) {
        _ebean_set_orderRef(orderRef)
    }

    fun getAvgPrice(): XBigNum? {
        return _ebean_get_avgPrice()
    }

    fun setAvgPrice(avgPrice: XBigNum?) {
        _ebean_set_avgPrice(avgPrice)
    }

    fun getCumQty(): XBigNum? {
        return _ebean_get_cumQty()
    }

    fun setCumQty(cumQty: XBigNum?) {
        _ebean_set_cumQty(cumQty)
    }

    fun getLiquidation(): kotlin.Int? {
        return _ebean_get_liquidation()
    }

    fun setLiquidation(liquidation: kotlin.Int?) {
        _ebean_set_liquidation(liquidation)
    }

    fun getClientId(): kotlin.Int? {
        return _ebean_get_clientId()
    }

    fun setClientId(clientId: kotlin.Int?) {
        _ebean_set_clientId(clientId)
    }

    fun getYieldRedemptionDate(): kotlin.Int? {
        return _ebean_get_yieldRedemptionDate()
    }

    fun setYieldRedemptionDate(yieldRedemptionDate: kotlin.Int?) {
        _ebean_set_yieldRedemptionDate(yieldRedemptionDate)
    }

    fun getYield(): XBigNum? {
        return _ebean_get_yield()
    }

    fun setYield(yield: XBigNum?) {
        _ebean_set_yield(yield)
    }

    fun getRealizedPNL(): XBigNum? {
        return _ebean_get_realizedPNL()
    }

    fun setRealizedPNL(realizedPNL: XBigNum?) {
        _ebean_set_realizedPNL(realizedPNL)
    }

    fun getCurrency(): kotlin.String? {
        return _ebean_get_currency()
    }

    fun setCurrency(currency: kotlin.String?) {
        _ebean_set_currency(currency)
    }

    fun getCommissionCurrency(): kotlin.String? {
        return _ebean_get_commissionCurrency()
    }

    fun setCommissionCurrency(commissionCurrency: kotlin.String?) {
        _ebean_set_commissionCurrency(commissionCurrency)
    }

    fun getCommission(): XBigNum? {
        return _ebean_get_commission()
    }

    fun setCommission(commission: XBigNum?) {
        _ebean_set_commission(commission)
    }

    fun getPrice(): XBigNum? {
        return _ebean_get_price()
    }

    fun setPrice(price: XBigNum?) {
        _ebean_set_price(price)
    }

    fun getSettlement(): XBigNum? {
        return _ebean_get_settlement()
    }

    fun setSettlement(settlement: XBigNum?) {
        _ebean_set_settlement(settlement)
    }

    /**
     * Throws UninitializedPropertyAccessException whenever shares is null, including on a bean
     * just made by the public constructor, which never sets it. setShares accepts only non-null
     * values, but _ebean_setField(22, null) can still store null.
     */
    fun getShares(): XBigNum {
        return _ebean_get_shares()
            ?: throw UninitializedPropertyAccessException("lateinit property shares has not been initialized")
    }

    fun setShares(shares: XBigNum) {
        _ebean_set_shares(shares)
    }

    fun getFxRatePrice(): XBigNum? {
        return _ebean_get_fxRatePrice()
    }

    fun setFxRatePrice(fxRatePrice: XBigNum?) {
        _ebean_set_fxRatePrice(fxRatePrice)
    }

    fun getFxRateCommission(): XBigNum? {
        return _ebean_get_fxRateCommission()
    }

    fun setFxRateCommission(fxRateCommission: XBigNum?) {
        _ebean_set_fxRateCommission(fxRateCommission)
    }

    fun getSide(): kotlin.String? {
        return _ebean_get_side()
    }

    fun setSide(side: kotlin.String?) {
        _ebean_set_side(side)
    }

    fun getExecutionExchange(): kotlin.String? {
        return _ebean_get_executionExchange()
    }

    fun setExecutionExchange(executionExchange: kotlin.String?) {
        _ebean_set_executionExchange(executionExchange)
    }

    fun getTime(): Instant? {
        return _ebean_get_time()
    }

    fun setTime(time: Instant?) {
        _ebean_set_time(time)
    }

    fun getExecId(): kotlin.String? {
        return _ebean_get_execId()
    }

    fun setExecId(execId: kotlin.String?) {
        _ebean_set_execId(execId)
    }

    /**
     * The !! throws when the field is null; the public constructor sets it, while the read-only
     * constructor leaves it null until loaded.
     */
    fun getCreationTimestamp(): Instant {
        return _ebean_get_creationTimestamp()!!
    }

    fun setCreationTimestamp(creationTimestamp: Instant) {
        _ebean_set_creationTimestamp(creationTimestamp)
    }

    fun getIgnored(): kotlin.Boolean {
        return _ebean_get_ignored()
    }

    fun setIgnored(ignored: kotlin.Boolean) {
        _ebean_set_ignored(ignored)
    }

    fun getAssigned(): kotlin.Boolean {
        return _ebean_get_assigned()
    }

    fun setAssigned(assigned: kotlin.Boolean) {
        _ebean_set_assigned(assigned)
    }

    fun getMultiplier(): XBigNum? {
        return _ebean_get_multiplier()
    }

    fun setMultiplier(multiplier: XBigNum?) {
        _ebean_set_multiplier(multiplier)
    }

    /**
     * The !! holds because _ebean_get_associations fills a null list with a BeanList before
     * returning.
     */
    fun getAssociations(): MutableList<ExecutionAssociationDB> {
        return _ebean_get_associations()!!
    }

    /**
     * Replaces the list object rather than its contents; the previous list is what preSetterMany
     * receives as the old value.
     */
    fun setAssociations(associations: MutableList<ExecutionAssociationDB>) {
        _ebean_set_associations(associations)
    }

    // Sold executions ("SLD") count as a negative quantity.
    fun getQuantity(): XBigNum {
        // The == comparison is exact and case-sensitive: side "SLD" with shares 5 yields -5, while
        // "BOT", "sld", any other text or a null side yields 5. Reading side runs preGetter(25),
        // and getShares throws if shares is null.
        if (this._ebean_get_side() == "SLD") {
            return getShares().unaryMinus()
        } else {
            return getShares()
        }
    }

    /**
     * Reads raw fields with no intercept call, so nothing is loaded or marked; an index outside
     * 0..33 throws RuntimeException.
     */
    override fun _ebean_getField(index: Int): Any? {
        when (index) {
            0 -> return uuid
            1 -> return version
            2 -> return symbol
            3 -> return accountId
            4 -> return permId
            5 -> return evMultiplier
            6 -> return lastLiquidity
            7 -> return modelCode
            8 -> return evRule
            9 -> return orderRef
            10 -> return avgPrice
            11 -> return cumQty
            12 -> return liquidation
            13 -> return clientId
            14 -> return yieldRedemptionDate
            15 -> return yield
            16 -> return realizedPNL
            17 -> return currency
            18 -> return commissionCurrency
            19 -> return commission
            20 -> return price
            21 -> return settlement
            // Goes through _ebean_getni_shares, since naming shares here would call its
            // intercepting property getter.
            22 -> return _ebean_getni_shares()
            23 -> return fxRatePrice
            24 -> return fxRateCommission
            25 -> return side
            26 -> return executionExchange
            27 -> return time
            28 -> return execId
            29 -> return creationTimestamp
            30 -> return ignored
            31 -> return assigned
            32 -> return multiplier
            33 -> return associations
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * Dispatches to the intercepting getters, so each read runs preGetter first, or preGetId for
     * index 0; index 33 yields an empty BeanList rather than null.
     */
    override fun _ebean_getFieldIntercept(index: Int): Any? {
        when (index) {
            0 -> return _ebean_get_uuid()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_symbol()
            3 -> return _ebean_get_accountId()
            4 -> return _ebean_get_permId()
            5 -> return _ebean_get_evMultiplier()
            6 -> return _ebean_get_lastLiquidity()
            7 -> return _ebean_get_modelCode()
            8 -> return _ebean_get_evRule()
            9 -> return _ebean_get_orderRef()
            10 -> return _ebean_get_avgPrice()
            11 -> return _ebean_get_cumQty()
            12 -> return _ebean_get_liquidation()
            13 -> return _ebean_get_clientId()
            14 -> return _ebean_get_yieldRedemptionDate()
            15 -> return _ebean_get_yield()
            16 -> return _ebean_get_realizedPNL()
            17 -> return _ebean_get_currency()
            18 -> return _ebean_get_commissionCurrency()
            19 -> return _ebean_get_commission()
            20 -> return _ebean_get_price()
            21 -> return _ebean_get_settlement()
            // Reaches the property getter through _ebean_get_shares, so index 22 runs
            // preGetter(22) like the others.
            22 -> return _ebean_get_shares()
            23 -> return _ebean_get_fxRatePrice()
            24 -> return _ebean_get_fxRateCommission()
            25 -> return _ebean_get_side()
            26 -> return _ebean_get_executionExchange()
            27 -> return _ebean_get_time()
            28 -> return _ebean_get_execId()
            29 -> return _ebean_get_creationTimestamp()
            30 -> return _ebean_get_ignored()
            31 -> return _ebean_get_assigned()
            32 -> return _ebean_get_multiplier()
            33 -> return _ebean_get_associations()
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * Fills values without change tracking: each branch casts the value and hands it to the setni
     * writer, which marks the index loaded. A value of the wrong type throws ClassCastException.
     */
    override fun _ebean_setField(index: Int, value: Any?) {
        when (index) {
            0 -> _ebean_setni_uuid(value as Uuid?)
            // The casts to kotlin.Long here and kotlin.Boolean for indexes 30 and 31 throw on
            // null, while the nullable types accept it.
            1 -> _ebean_setni_version(value as kotlin.Long)
            2 -> _ebean_setni_symbol(value as kotlin.String?)
            3 -> _ebean_setni_accountId(value as kotlin.String?)
            4 -> _ebean_setni_permId(value as kotlin.Int?)
            5 -> _ebean_setni_evMultiplier(value as XBigNum?)
            6 -> _ebean_setni_lastLiquidity(value as kotlin.Int?)
            7 -> _ebean_setni_modelCode(value as kotlin.String?)
            8 -> _ebean_setni_evRule(value as kotlin.String?)
            9 -> _ebean_setni_orderRef(value as kotlin.String?)
            10 -> _ebean_setni_avgPrice(value as XBigNum?)
            11 -> _ebean_setni_cumQty(value as XBigNum?)
            12 -> _ebean_setni_liquidation(value as kotlin.Int?)
            13 -> _ebean_setni_clientId(value as kotlin.Int?)
            14 -> _ebean_setni_yieldRedemptionDate(value as kotlin.Int?)
            15 -> _ebean_setni_yield(value as XBigNum?)
            16 -> _ebean_setni_realizedPNL(value as XBigNum?)
            17 -> _ebean_setni_currency(value as kotlin.String?)
            18 -> _ebean_setni_commissionCurrency(value as kotlin.String?)
            19 -> _ebean_setni_commission(value as XBigNum?)
            20 -> _ebean_setni_price(value as XBigNum?)
            21 -> _ebean_setni_settlement(value as XBigNum?)
            22 -> _ebean_setni_shares(value as XBigNum?)
            23 -> _ebean_setni_fxRatePrice(value as XBigNum?)
            24 -> _ebean_setni_fxRateCommission(value as XBigNum?)
            25 -> _ebean_setni_side(value as kotlin.String?)
            26 -> _ebean_setni_executionExchange(value as kotlin.String?)
            27 -> _ebean_setni_time(value as Instant?)
            28 -> _ebean_setni_execId(value as kotlin.String?)
            29 -> _ebean_setni_creationTimestamp(value as Instant?)
            30 -> _ebean_setni_ignored(value as kotlin.Boolean)
            31 -> _ebean_setni_assigned(value as kotlin.Boolean)
            32 -> _ebean_setni_multiplier(value as XBigNum?)
            // Type erasure means this cast checks only that the value is a MutableList; element
            // types are not checked at runtime.
            33 -> _ebean_setni_associations(value as MutableList<ExecutionAssociationDB>?)
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * Same casts as _ebean_setField, but through the intercepting setters, so each write reaches
     * preSetter or preSetterMany and is recorded as a change to that index.
     */
    override fun _ebean_setFieldIntercept(index: Int, value: Any?) {
        when (index) {
            0 -> _ebean_set_uuid(value as Uuid?)
            1 -> _ebean_set_version(value as kotlin.Long)
            2 -> _ebean_set_symbol(value as kotlin.String?)
            3 -> _ebean_set_accountId(value as kotlin.String?)
            4 -> _ebean_set_permId(value as kotlin.Int?)
            5 -> _ebean_set_evMultiplier(value as XBigNum?)
            6 -> _ebean_set_lastLiquidity(value as kotlin.Int?)
            7 -> _ebean_set_modelCode(value as kotlin.String?)
            8 -> _ebean_set_evRule(value as kotlin.String?)
            9 -> _ebean_set_orderRef(value as kotlin.String?)
            10 -> _ebean_set_avgPrice(value as XBigNum?)
            11 -> _ebean_set_cumQty(value as XBigNum?)
            12 -> _ebean_set_liquidation(value as kotlin.Int?)
            13 -> _ebean_set_clientId(value as kotlin.Int?)
            14 -> _ebean_set_yieldRedemptionDate(value as kotlin.Int?)
            15 -> _ebean_set_yield(value as XBigNum?)
            16 -> _ebean_set_realizedPNL(value as XBigNum?)
            17 -> _ebean_set_currency(value as kotlin.String?)
            18 -> _ebean_set_commissionCurrency(value as kotlin.String?)
            19 -> _ebean_set_commission(value as XBigNum?)
            20 -> _ebean_set_price(value as XBigNum?)
            21 -> _ebean_set_settlement(value as XBigNum?)
            22 -> _ebean_set_shares(value as XBigNum?)
            23 -> _ebean_set_fxRatePrice(value as XBigNum?)
            24 -> _ebean_set_fxRateCommission(value as XBigNum?)
            25 -> _ebean_set_side(value as kotlin.String?)
            26 -> _ebean_set_executionExchange(value as kotlin.String?)
            27 -> _ebean_set_time(value as Instant?)
            28 -> _ebean_set_execId(value as kotlin.String?)
            29 -> _ebean_set_creationTimestamp(value as Instant?)
            30 -> _ebean_set_ignored(value as kotlin.Boolean)
            31 -> _ebean_set_assigned(value as kotlin.Boolean)
            32 -> _ebean_set_multiplier(value as XBigNum?)
            33 -> _ebean_set_associations(value as MutableList<ExecutionAssociationDB>?)
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * None of the 34 properties is embedded, so there is nothing to mark here.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    /**
     * With no embedded properties, there is no embedded state that could be new or dirty.
     */
    override fun _ebean_isEmbeddedNewOrDirty(): kotlin.Boolean {
        return false
    }

    /**
     * Goes through the public constructor, so each instance made here gets a read-write intercept,
     * a fresh random uuid and the current time.
     */
    override fun _ebean_newInstance(): Any {
        return IbTwsExecutionDB()
    }

    /**
     * Casting null picks the protected overload rather than the no-argument one; the result has a
     * read-only intercept and a null uuid.
     */
    override fun _ebean_newInstanceReadOnly(): Any {
        return IbTwsExecutionDB(null as IbTwsExecutionDB?)
    }

    /**
     * Declared with no initializer: each constructor assigns it before any setter runs, since
     * every intercepting accessor calls through it.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept

    /**
     * Caches the identity once under the bean's monitor: the raw uuid at the first call, or a
     * fresh Any() if uuid is null then. The cache is never cleared, so a later uuid change leaves
     * equals and hashCode as they were. Example: two beans with the same uuid value have equal
     * identities, while a read-only bean asked before its uuid is loaded keeps its own Any() and
     * equals only itself.
     */
    private fun _ebean_getIdentity(): Any {
        synchronized(this) {
            if (_ebean_identity != null) {
                return _ebean_identity!!
            } else {
                // Uses _ebean_getField(0), the raw read, so computing identity never calls
                // preGetId.
                val tmpId: Any? = this._ebean_getField(0)
                if (tmpId != null) {
                    _ebean_identity = tmpId
                } else {
                    _ebean_identity = Any()
                }
                return _ebean_identity!!
            }
        }
    }

    /**
     * The null and exact-class checks come before identity, so the cast in the last branch cannot
     * fail.
     */
    override fun equals(other: Any?): kotlin.Boolean {
        if (other == null) {
            return false
        } else if (this.javaClass != other.javaClass) {
            return false
        } else if (other === this) {
            return true
        } else {
            // Each side computes and caches its own identity, so calling equals can fix the
            // identity of the other bean too.
            return this._ebean_getIdentity() == (other as IbTwsExecutionDB)._ebean_getIdentity()
        }
    }

    /**
     * Uses the same cached identity as equals, so the two stay consistent and the hash never
     * changes for the bean's life, even if uuid is set later.
     */
    override fun hashCode(): Int {
        return this._ebean_getIdentity().hashCode()
    }

    override fun toString(): kotlin.String {
        val builder = ToStringBuilder()
        toString(builder)
        return builder.toString()
    }

    /**
     * Reads raw fields rather than getters, so printing a bean makes no intercept calls; version
     * is added after multiplier, not in index order.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", uuid)
        sb.add("symbol", symbol)
        sb.add("accountId", accountId)
        sb.add("permId", permId)
        sb.add("evMultiplier", evMultiplier)
        sb.add("lastLiquidity", lastLiquidity)
        sb.add("modelCode", modelCode)
        sb.add("evRule", evRule)
        sb.add("orderRef", orderRef)
        sb.add("avgPrice", avgPrice)
        sb.add("cumQty", cumQty)
        sb.add("liquidation", liquidation)
        sb.add("clientId", clientId)
        sb.add("yieldRedemptionDate", yieldRedemptionDate)
        sb.add("yield", yield)
        sb.add("realizedPNL", realizedPNL)
        sb.add("currency", currency)
        sb.add("commissionCurrency", commissionCurrency)
        sb.add("commission", commission)
        sb.add("price", price)
        sb.add("settlement", settlement)
        // Reflective read of the backing field, so no preGetter(22) runs while printing.
        sb.add("shares", _ebean_getni_shares())
        sb.add("fxRatePrice", fxRatePrice)
        sb.add("fxRateCommission", fxRateCommission)
        sb.add("side", side)
        sb.add("executionExchange", executionExchange)
        sb.add("time", time)
        sb.add("execId", execId)
        sb.add("creationTimestamp", creationTimestamp)
        sb.add("ignored", ignored)
        sb.add("assigned", assigned)
        sb.add("multiplier", multiplier)
        sb.add("version", version)
        // The raw list may still be null here if nothing has read it through
        // _ebean_get_associations.
        sb.add("associations", associations)
        sb.end()
    }

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    /**
     * SHARES_FIELD needs isAccessible because a Kotlin property's backing field is private on the
     * JVM even though shares itself is public; getDeclaredField throws during class initialisation
     * if the field is absent.
     */
    companion object {
        /** Raw access to the shares field, whose property accessors intercept. */
        private val SHARES_FIELD: Field = IbTwsExecutionDB::class.java.getDeclaredField("shares").apply { isAccessible = true }

        /**
         * Position in this array is the property index: "shares" at 22 matches preGetter(22),
         * setLoadedProperty(22) and branch 22 in each switch, and "associations" at 33 is the
         * last.
         */
        @JvmField
        var _ebean_props: Array<kotlin.String> = arrayOf<kotlin.String>(
            "uuid", "version", "symbol", "accountId", "permId", "evMultiplier",
            "lastLiquidity", "modelCode", "evRule", "orderRef", "avgPrice", "cumQty", "liquidation", "clientId",
            "yieldRedemptionDate", "yield", "realizedPNL", "currency", "commissionCurrency", "commission", "price",
            "settlement", "shares", "fxRatePrice", "fxRateCommission", "side", "executionExchange", "time", "execId",
            "creationTimestamp", "ignored", "assigned", "multiplier", "associations"
        )
    }
}
