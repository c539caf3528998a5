/*
 * Maps one row of the execution table onto an Ebean entity bean in which each persistent field has
 * a numbered slot, 0 to 19, equal to its position in _ebean_props. Public getX/setX functions pass
 * through protected _ebean_get_/_ebean_set_ methods. These call the EntityBeanIntercept before
 * touching the field, so Ebean can load unloaded values and record changes. The
 * _ebean_getni_/_ebean_setni_ pairs read and write raw, and the setni side marks the slot loaded.
 * Ebean reaches both kinds by slot number through _ebean_getField, _ebean_setField and their
 * Intercept forms. On top of this, pairWith and unpair keep two executions linked as each other's
 * counterpart, and the companion looks rows up by uuid or ident.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.common.entity.findOneOrNull
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.query.QExecutionDB

import io.ebean.DB
import io.ebean.annotation.NotNull
import io.ebean.bean.EnhancedTransactional
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import io.ebean.common.BeanList

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Ebean loads and saves instances through the EntityBean interface. Equality and hash go by uuid,
 * so two instances holding the same row compare equal.
 */
@Entity
@Table(name = "execution")
class ExecutionDB : EntityBean {

    /**
     * Slot 0, the primary key. The public constructor fills it with Uuid.random(), so a new
     * execution has its key before it is saved; the read-only constructor leaves it null.
     */
    @Id
    @NotNull
    @Suppress("PropertyName")
    private var uuid: Uuid? = null

    /**
     * Slot 1, the JPA version column used for optimistic locking; it starts at 0 on a new
     * instance.
     */
    @Version
    @Suppress("PropertyName")
    private var version: Long = 0

    @Suppress("PropertyName")
    var timestamp: Instant? = null
        // Callers read and write timestamp, symbol, size and multiplier as properties: both go
        // through the interception, so a change is marked dirty and saved, and an unloaded value is
        // fetched. Raw access goes through TIMESTAMP_FIELD, SYMBOL_FIELD, SIZE_FIELD and
        // MULTIPLIER_FIELD; the JVM names keep clear of the getX/setX functions below.
        @JvmName("_ebean_prop_getTimestamp") get() {
            // The slot number here must equal the position of "timestamp" in _ebean_props; a wrong
            // number would load or mark another column.
            _ebean_intercept.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setTimestamp") set(value) {
            // Inside this setter the name timestamp calls the property getter, so the old value is
            // read after preGetter(2) has run.
            _ebean_intercept.preSetter(true, 2, timestamp, value)
            // Writing through field rather than timestamp is needed here, because assigning
            // timestamp would call this setter again without end.
            field = value
        }

    @Suppress("PropertyName")
    var symbol: String? = null
        @JvmName("_ebean_prop_getSymbol") get() {
            _ebean_intercept.preGetter(3)
            return field
        }
        @JvmName("_ebean_prop_setSymbol") set(value) {
            _ebean_intercept.preSetter(true, 3, symbol, value)
            field = value
        }

    /**
     * Slots 4 to 9, 11 and 13 to 19 are plain private fields, so only their
     * _ebean_get_/_ebean_set_ methods intercept them.
     */
    @Suppress("PropertyName")
    private var price: XBigNum? = null

    @Suppress("PropertyName")
    @Column(name = "fx_rate_price")
    private var fxRatePrice: XBigNum? = null

    @Suppress("PropertyName")
    private var currency: String? = null

    @Suppress("PropertyName")
    private var commission: XBigNum? = null

    @Suppress("PropertyName")
    private var settlement: XBigNum? = null

    @Column(name = "commission_currency")
    @Suppress("PropertyName")
    private var commissionCurrency: String? = null

    /**
     * Slot 10; like timestamp, symbol and multiplier, it intercepts in its property accessors.
     */
    @Suppress("PropertyName")
    var size: XBigNum? = null
        @JvmName("_ebean_prop_getSize") get() {
            _ebean_intercept.preGetter(10)
            return field
        }
        @JvmName("_ebean_prop_setSize") set(value) {
            _ebean_intercept.preSetter(true, 10, size, value)
            field = value
        }

    @Suppress("PropertyName")
    private var ident: String? = null

    @Suppress("PropertyName")
    var multiplier: XBigNum? = null
        @JvmName("_ebean_prop_getMultiplier") get() {
            _ebean_intercept.preGetter(12)
            return field
        }
        @JvmName("_ebean_prop_setMultiplier") set(value) {
            _ebean_intercept.preSetter(true, 12, multiplier, value)
            field = value
        }

    @Column(name = "fx_rate_commission")
    @Suppress("PropertyName")
    private var fxRateCommission: XBigNum? = null

    /**
     * Slots 14 to 17 and 19 are many-to-one references stored in the named key columns of the
     * execution table.
     */
    @ManyToOne
    @JoinColumn(name = "account_id")
    @Suppress("PropertyName")
    private var account: AccountDB? = null

    @ManyToOne
    @JoinColumn(name = "trade_id")
    @Suppress("PropertyName")
    private var trade: TradeDB? = null

    @ManyToOne
    @JoinColumn(name = "part_id")
    @Suppress("PropertyName")
    private var part: PartDB? = null

    @ManyToOne
    @JoinColumn(name = "step_id")
    @Suppress("PropertyName")
    private var step: StepDB? = null

    /**
     * mappedBy puts the key on the execution property of ExecutionAssociationDB, so this list is
     * read from that side. The field stays null until it is loaded or first read.
     */
    @OneToMany(mappedBy = "execution")
    @NotNull
    @Suppress("PropertyName")
    private var associations: MutableList<ExecutionAssociationDB>? = null

    /**
     * A self-reference through counterpart_id; pairWith and unpair set it on both executions
     * together.
     */
    @ManyToOne
    @JoinColumn(name = "counterpart_id")
    @Suppress("PropertyName")
    private var counterpart: ExecutionDB? = null

    /**
     * The !! throws NullPointerException when slot 0 is null. A public-constructor instance always
     * has a uuid; a read-only instance depends on the loader having set slot 0.
     */
    fun getUuid(): Uuid {
        return _ebean_get_uuid()!!
    }
    fun setUuid(value: Uuid) {
        _ebean_set_uuid(value)
    }

    /**
     * Reads through preGetter(1), so on an unloaded bean this can trigger a load before the
     * counter is returned.
     */
    fun getVersion(): Long {
        return _ebean_get_version()
    }
    fun setVersion(value: Long) {
        _ebean_set_version(value)
    }

    /**
     * Like a Kotlin lateinit, a null stored value throws UninitializedPropertyAccessException
     * instead of returning null. The same holds for symbol, size and multiplier, while the other
     * scalar getters return null.
     */
    fun getTimestamp(): Instant {
        return _ebean_get_timestamp()
            ?: throw UninitializedPropertyAccessException("lateinit property timestamp has not been initialized")
    }
    fun setTimestamp(value: Instant) {
        _ebean_set_timestamp(value)
    }

    fun getSymbol(): String {
        return _ebean_get_symbol()
            ?: throw UninitializedPropertyAccessException("lateinit property symbol has not been initialized")
    }
    fun setSymbol(value: String) {
        _ebean_set_symbol(value)
    }

    fun getPrice(): XBigNum? {
        return _ebean_get_price()
    }
    fun setPrice(value: XBigNum?) {
        _ebean_set_price(value)
    }

    fun getFxRatePrice(): XBigNum? {
        return _ebean_get_fxRatePrice()
    }
    fun setFxRatePrice(value: XBigNum?) {
        _ebean_set_fxRatePrice(value)
    }

    fun getCurrency(): String? {
        return _ebean_get_currency()
    }
    fun setCurrency(value: String?) {
        _ebean_set_currency(value)
    }

    fun getCommission(): XBigNum? {
        return _ebean_get_commission()
    }
    fun setCommission(value: XBigNum?) {
        _ebean_set_commission(value)
    }

    fun getSettlement(): XBigNum? {
        return _ebean_get_settlement()
    }
    fun setSettlement(value: XBigNum?) {
        _ebean_set_settlement(value)
    }

    fun getCommissionCurrency(): String? {
        return _ebean_get_commissionCurrency()
    }
    fun setCommissionCurrency(value: String?) {
        _ebean_set_commissionCurrency(value)
    }

    fun getSize(): XBigNum {
        return _ebean_get_size()
            ?: throw UninitializedPropertyAccessException("lateinit property size has not been initialized")
    }
    fun setSize(value: XBigNum) {
        _ebean_set_size(value)
    }

    fun getIdent(): String? {
        return _ebean_get_ident()
    }
    fun setIdent(value: String?) {
        _ebean_set_ident(value)
    }

    fun getMultiplier(): XBigNum {
        return _ebean_get_multiplier()
            ?: throw UninitializedPropertyAccessException("lateinit property multiplier has not been initialized")
    }
    fun setMultiplier(value: XBigNum) {
        _ebean_set_multiplier(value)
    }

    fun getFxRateCommission(): XBigNum? {
        return _ebean_get_fxRateCommission()
    }
    fun setFxRateCommission(value: XBigNum?) {
        _ebean_set_fxRateCommission(value)
    }

    fun getAccount(): AccountDB? {
        return _ebean_get_account()
    }
    fun setAccount(value: AccountDB?) {
        _ebean_set_account(value)
    }

    fun getTrade(): TradeDB? {
        return _ebean_get_trade()
    }
    fun setTrade(value: TradeDB?) {
        _ebean_set_trade(value)
    }

    fun getPart(): PartDB? {
        return _ebean_get_part()
    }
    fun setPart(value: PartDB?) {
        _ebean_set_part(value)
    }

    fun getStep(): StepDB? {
        return _ebean_get_step()
    }
    fun setStep(value: StepDB?) {
        _ebean_set_step(value)
    }

    /**
     * Never returns null: _ebean_get_associations creates an empty BeanList on the first read when
     * nothing was loaded.
     */
    fun getAssociations(): MutableList<ExecutionAssociationDB> {
        return _ebean_get_associations()
    }
    fun setAssociations(value: MutableList<ExecutionAssociationDB>) {
        _ebean_set_associations(value)
    }

    /**
     * There is no public setter. The link is changed only through pairWith and unpair, which
     * update both sides.
     */
    fun getCounterpart(): ExecutionDB? {
        return _ebean_get_counterpart()
    }

    /**
     * True only when a counterpart exists and the association list is empty. For example, paired
     * with no associations gives true, and an unpaired execution gives false whatever its list
     * holds. Reading the list may create an empty BeanList as a side effect.
     */
    fun isBookTrade(): Boolean {
        return _ebean_get_counterpart() != null && _ebean_get_associations().isEmpty()
    }

    // Links both executions to each other; returns every execution whose counterpart changed.
    fun pairWith(other: ExecutionDB): Set<ExecutionDB> {
        // Throws IllegalArgumentException. Equality goes by uuid, so a second instance of the same
        // row is rejected as well.
        require(other != this) { "Eine Execution kann nicht ihre eigene Gegenseite sein: $this" }

        // Already linked in both directions, so nothing changes and the returned set names no
        // execution.
        if (_ebean_get_counterpart() == other && other._ebean_get_counterpart() == this) {
            return emptySet()
        }

        // linkedSetOf keeps insertion order and collapses duplicates by equals, that is by uuid.
        // For example, with A↔B and C↔D, A.pairWith(C) gathers {A,B} from A.unpair(), then adds C
        // and D, and the final adds change nothing, giving A, B, C, D.
        val changed = linkedSetOf<ExecutionDB>()
        // Unpairing both first releases their old partners, so B and D above no longer point at A
        // or C; without this, B would still name A.
        changed += unpair()
        changed += other.unpair()

        // Both directions are set only after the old links are cleared, so each side ends up
        // naming the other.
        _ebean_set_counterpart(other)
        other._ebean_set_counterpart(this)

        // Added even when both unpair calls returned empty. Two unpaired executions A and C
        // therefore yield {A, C}.
        changed += this
        changed += other

        return changed
    }

    // Clears the link on both sides; returns the executions that were touched.
    fun unpair(): Set<ExecutionDB> {
        // Without a counterpart there is nothing to clear, so the result is empty.
        val other = _ebean_get_counterpart() ?: return emptySet()

        _ebean_set_counterpart(null)
        // The other side is cleared only if it points back here. If it names a third execution,
        // that link stays, yet other is still in the returned set.
        if (other._ebean_get_counterpart() == this) {
            other._ebean_set_counterpart(null)
        }

        return setOf(this, other)
    }

    /**
     * The exact-class check means an instance of a subclass never equals an ExecutionDB. Two
     * instances whose uuids are both null compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ExecutionDB
        return _ebean_get_uuid() == other._ebean_get_uuid()
    }
    /**
     * Uses the same uuid as equals, and !! throws when it is null. Changing the uuid of an
     * execution held in a hash set, such as a result of pairWith, makes it unfindable there.
     */
    override fun hashCode(): Int {
        return _ebean_get_uuid()!!.hashCode()
    }

    /**
     * Reading this before a constructor assigns it throws UninitializedPropertyAccessException,
     * and every accessor reads it.
     */
    @Suppress("PropertyName", "IdentifierGrammar")
    protected lateinit var _ebean_intercept: EntityBeanIntercept

    @Transient
    @Suppress("PropertyName")
    protected var _ebean_identity: Any? = null

    /**
     * The array's order fixes the slot numbers used by all accessors below.
     */
    override fun _ebean_getPropertyNames(): Array<String>  {
        return _ebean_props
    }

    /**
     * pos indexes _ebean_props directly, for example 10 gives "size". A value outside 0 to 19
     * throws ArrayIndexOutOfBoundsException.
     */
    override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    /**
     * The intercept has to be assigned before _ebean_set_uuid, because that setter calls preSetter
     * on it.
     */
    constructor() {
        _ebean_intercept = InterceptReadWrite(this)
        _ebean_set_uuid(Uuid.random())
    }

    /**
     * The parameter is unused and only sets this signature apart from the public one. No uuid is
     * assigned, so the key comes from the loader.
     */
    protected constructor(ignore: EntityBean?) {
        _ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    /**
     * Both constructors assign the intercept, so it is always there.
     */
    override fun _ebean_intercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    /**
     * Uses preGetId, which takes no slot number, instead of preGetter(0).
     */
    protected fun _ebean_get_uuid(): Uuid? {
        _ebean_intercept.preGetId()
        return uuid
    }

    protected fun _ebean_set_uuid(newValue: Uuid?) {
        _ebean_intercept.preSetter(false, 0, uuid, newValue)
        uuid = newValue
    }

    protected fun _ebean_getni_uuid(): Uuid? {
        return uuid
    }

    /**
     * There is no preSetter call, so the write is not recorded as a change, and
     * setLoadedProperty(0) marks the slot as loaded. Every setni method below follows this
     * pattern.
     */
    protected fun _ebean_setni_uuid(newValue: Uuid?) {
        uuid = newValue
        _ebean_intercept.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(newValue: Long) {
        // The old value is read through _ebean_get_version, so preGetter(1) runs and may load the
        // value before preSetter compares old and new. The other plain setters below follow this
        // pattern.
        _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
        version = newValue
    }

    protected fun _ebean_getni_version(): Long {
        return version
    }

    protected fun _ebean_setni_version(newValue: Long) {
        version = newValue
        _ebean_intercept.setLoadedProperty(1)
    }

    // The property accessors of timestamp, symbol, size and multiplier intercept; their _ebean_get_
    // and _ebean_set_ pass the interception on to them.
    protected fun _ebean_get_timestamp(): Instant? {
        return timestamp
    }

    protected fun _ebean_set_timestamp(newValue: Instant?) {
        timestamp = newValue
    }

    protected fun _ebean_getni_timestamp(): Instant? {
        // Reflection reads the backing field past the intercepting property getter, so no load is
        // triggered.
        return TIMESTAMP_FIELD.get(this) as Instant?
    }

    protected fun _ebean_setni_timestamp(newValue: Instant?) {
        // Field.set writes the backing field without calling the property setter, so no change is
        // recorded before the slot is marked loaded.
        TIMESTAMP_FIELD.set(this, newValue)
        _ebean_intercept.setLoadedProperty(2)
    }

    protected fun _ebean_get_symbol(): String? {
        return symbol
    }

    protected fun _ebean_set_symbol(newValue: String?) {
        symbol = newValue
    }

    protected fun _ebean_getni_symbol(): String? {
        return SYMBOL_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_symbol(newValue: String?) {
        SYMBOL_FIELD.set(this, newValue)
        _ebean_intercept.setLoadedProperty(3)
    }

    /**
     * preGetter(4) runs before the read, so an unloaded price is fetched first.
     */
    protected fun _ebean_get_price(): XBigNum? {
        _ebean_intercept.preGetter(4)
        return price
    }

    protected fun _ebean_set_price(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_price(), newValue)
        price = newValue
    }

    protected fun _ebean_getni_price(): XBigNum? {
        return price
    }

    protected fun _ebean_setni_price(newValue: XBigNum?) {
        price = newValue
        _ebean_intercept.setLoadedProperty(4)
    }

    protected fun _ebean_get_fxRatePrice(): XBigNum? {
        _ebean_intercept.preGetter(5)
        return fxRatePrice
    }

    protected fun _ebean_set_fxRatePrice(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 5, _ebean_get_fxRatePrice(), newValue)
        fxRatePrice = newValue
    }

    protected fun _ebean_getni_fxRatePrice(): XBigNum? {
        return fxRatePrice
    }

    protected fun _ebean_setni_fxRatePrice(newValue: XBigNum?) {
        fxRatePrice = newValue
        _ebean_intercept.setLoadedProperty(5)
    }

    protected fun _ebean_get_currency(): String? {
        _ebean_intercept.preGetter(6)
        return currency
    }

    protected fun _ebean_set_currency(newValue: String?) {
        _ebean_intercept.preSetter(true, 6, _ebean_get_currency(), newValue)
        currency = newValue
    }

    protected fun _ebean_getni_currency(): String? {
        return currency
    }

    protected fun _ebean_setni_currency(newValue: String?) {
        currency = newValue
        _ebean_intercept.setLoadedProperty(6)
    }

    protected fun _ebean_get_commission(): XBigNum? {
        _ebean_intercept.preGetter(7)
        return commission
    }

    protected fun _ebean_set_commission(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 7, _ebean_get_commission(), newValue)
        commission = newValue
    }

    protected fun _ebean_getni_commission(): XBigNum? {
        return commission
    }

    protected fun _ebean_setni_commission(newValue: XBigNum?) {
        commission = newValue
        _ebean_intercept.setLoadedProperty(7)
    }

    protected fun _ebean_get_settlement(): XBigNum? {
        _ebean_intercept.preGetter(8)
        return settlement
    }

    protected fun _ebean_set_settlement(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 8, _ebean_get_settlement(), newValue)
        settlement = newValue
    }

    protected fun _ebean_getni_settlement(): XBigNum? {
        return settlement
    }

    protected fun _ebean_setni_settlement(newValue: XBigNum?) {
        settlement = newValue
        _ebean_intercept.setLoadedProperty(8)
    }

    protected fun _ebean_get_commissionCurrency(): String? {
        _ebean_intercept.preGetter(9)
        return commissionCurrency
    }

    protected fun _ebean_set_commissionCurrency(newValue: String?) {
        _ebean_intercept.preSetter(true, 9, _ebean_get_commissionCurrency(), newValue)
        commissionCurrency = newValue
    }

    protected fun _ebean_getni_commissionCurrency(): String? {
        return commissionCurrency
    }

    protected fun _ebean_setni_commissionCurrency(newValue: String?) {
        commissionCurrency = newValue
        _ebean_intercept.setLoadedProperty(9)
    }

    protected fun _ebean_get_size(): XBigNum? {
        return size
    }

    protected fun _ebean_set_size(newValue: XBigNum?) {
        size = newValue
    }

    protected fun _ebean_getni_size(): XBigNum? {
        // Uses SIZE_FIELD for the same reason as the timestamp raw read: reading size would
        // intercept.
        return SIZE_FIELD.get(this) as XBigNum?
    }

    protected fun _ebean_setni_size(newValue: XBigNum?) {
        SIZE_FIELD.set(this, newValue)
        _ebean_intercept.setLoadedProperty(10)
    }

    protected fun _ebean_get_ident(): String? {
        _ebean_intercept.preGetter(11)
        return ident
    }

    protected fun _ebean_set_ident(newValue: String?) {
        _ebean_intercept.preSetter(true, 11, _ebean_get_ident(), newValue)
        ident = newValue
    }

    protected fun _ebean_getni_ident(): String? {
        return ident
    }

    protected fun _ebean_setni_ident(newValue: String?) {
        ident = newValue
        _ebean_intercept.setLoadedProperty(11)
    }

    protected fun _ebean_get_multiplier(): XBigNum? {
        return multiplier
    }

    protected fun _ebean_set_multiplier(newValue: XBigNum?) {
        multiplier = newValue
    }

    protected fun _ebean_getni_multiplier(): XBigNum? {
        // Raw read through MULTIPLIER_FIELD, since the multiplier property getter calls
        // preGetter(12).
        return MULTIPLIER_FIELD.get(this) as XBigNum?
    }

    protected fun _ebean_setni_multiplier(newValue: XBigNum?) {
        MULTIPLIER_FIELD.set(this, newValue)
        _ebean_intercept.setLoadedProperty(12)
    }

    protected fun _ebean_get_fxRateCommission(): XBigNum? {
        _ebean_intercept.preGetter(13)
        return fxRateCommission
    }

    protected fun _ebean_set_fxRateCommission(newValue: XBigNum?) {
        _ebean_intercept.preSetter(true, 13, _ebean_get_fxRateCommission(), newValue)
        fxRateCommission = newValue
    }

    protected fun _ebean_getni_fxRateCommission(): XBigNum? {
        return fxRateCommission
    }

    protected fun _ebean_setni_fxRateCommission(newValue: XBigNum?) {
        fxRateCommission = newValue
        _ebean_intercept.setLoadedProperty(13)
    }

    protected fun _ebean_get_account(): AccountDB? {
        _ebean_intercept.preGetter(14)
        return account
    }

    protected fun _ebean_set_account(newValue: AccountDB?) {
        _ebean_intercept.preSetter(true, 14, _ebean_get_account(), newValue)
        account = newValue
    }

    protected fun _ebean_getni_account(): AccountDB? {
        return account
    }

    protected fun _ebean_setni_account(newValue: AccountDB?) {
        account = newValue
        _ebean_intercept.setLoadedProperty(14)
    }

    protected fun _ebean_get_trade(): TradeDB? {
        _ebean_intercept.preGetter(15)
        return trade
    }

    protected fun _ebean_set_trade(newValue: TradeDB?) {
        _ebean_intercept.preSetter(true, 15, _ebean_get_trade(), newValue)
        trade = newValue
    }

    protected fun _ebean_getni_trade(): TradeDB? {
        return trade
    }

    protected fun _ebean_setni_trade(newValue: TradeDB?) {
        trade = newValue
        _ebean_intercept.setLoadedProperty(15)
    }

    protected fun _ebean_get_part(): PartDB? {
        _ebean_intercept.preGetter(16)
        return part
    }

    protected fun _ebean_set_part(newValue: PartDB?) {
        _ebean_intercept.preSetter(true, 16, _ebean_get_part(), newValue)
        part = newValue
    }

    protected fun _ebean_getni_part(): PartDB? {
        return part
    }

    protected fun _ebean_setni_part(newValue: PartDB?) {
        part = newValue
        _ebean_intercept.setLoadedProperty(16)
    }

    protected fun _ebean_get_step(): StepDB? {
        _ebean_intercept.preGetter(17)
        return step
    }

    protected fun _ebean_set_step(newValue: StepDB?) {
        _ebean_intercept.preSetter(true, 17, _ebean_get_step(), newValue)
        step = newValue
    }

    protected fun _ebean_getni_step(): StepDB? {
        return step
    }

    protected fun _ebean_setni_step(newValue: StepDB?) {
        step = newValue
        _ebean_intercept.setLoadedProperty(17)
    }

    protected fun _ebean_get_associations(): MutableList<ExecutionAssociationDB> {
        _ebean_intercept.preGetter(18)
        // Creating the list on the null path and then calling initialisedMany(18) tells the
        // intercept that the list now exists.
        if (associations == null) {
            associations = BeanList()
            _ebean_intercept.initialisedMany(18)
        }
        // The !! is needed because a mutable property cannot be smart-cast after the null check.
        return associations!!
    }

    protected fun _ebean_set_associations(newValue: MutableList<ExecutionAssociationDB>?) {
        // Lists go through preSetterMany rather than preSetter, and the old value is read raw
        // here, not through the getter.
        _ebean_intercept.preSetterMany(false, 18, associations, newValue)
        associations = newValue
    }

    protected fun _ebean_getni_associations(): MutableList<ExecutionAssociationDB>? {
        return associations
    }

    protected fun _ebean_setni_associations(newValue: MutableList<ExecutionAssociationDB>?) {
        associations = newValue
        _ebean_intercept.setLoadedProperty(18)
    }

    protected fun _ebean_get_counterpart(): ExecutionDB? {
        _ebean_intercept.preGetter(19)
        return counterpart
    }

    protected fun _ebean_set_counterpart(newValue: ExecutionDB?) {
        _ebean_intercept.preSetter(true, 19, _ebean_get_counterpart(), newValue)
        counterpart = newValue
    }

    protected fun _ebean_getni_counterpart(): ExecutionDB? {
        return counterpart
    }

    protected fun _ebean_setni_counterpart(newValue: ExecutionDB?) {
        counterpart = newValue
        _ebean_intercept.setLoadedProperty(19)
    }

    /**
     * Returns raw values with no interception. Slots 2, 3, 10 and 12 use reflection through the
     * getni methods. For example, n = 10 reads size via SIZE_FIELD. Any other n throws
     * RuntimeException.
     */
    override fun _ebean_getField(n: Int): Any? {
        return when (n) {
            0 -> uuid
            1 -> version
            2 -> _ebean_getni_timestamp()
            3 -> _ebean_getni_symbol()
            4 -> price
            5 -> fxRatePrice
            6 -> currency
            7 -> commission
            8 -> settlement
            9 -> commissionCurrency
            10 -> _ebean_getni_size()
            11 -> ident
            12 -> _ebean_getni_multiplier()
            13 -> fxRateCommission
            14 -> account
            15 -> trade
            16 -> part
            17 -> step
            18 -> associations
            19 -> counterpart
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Intercepting reads may trigger a load, and n = 18 creates an empty list if none is set.
     */
    override fun _ebean_getFieldIntercept(n: Int): Any? {
        return when (n) {
            0 -> _ebean_get_uuid()
            1 -> _ebean_get_version()
            2 -> _ebean_get_timestamp()
            3 -> _ebean_get_symbol()
            4 -> _ebean_get_price()
            5 -> _ebean_get_fxRatePrice()
            6 -> _ebean_get_currency()
            7 -> _ebean_get_commission()
            8 -> _ebean_get_settlement()
            9 -> _ebean_get_commissionCurrency()
            10 -> _ebean_get_size()
            11 -> _ebean_get_ident()
            12 -> _ebean_get_multiplier()
            13 -> _ebean_get_fxRateCommission()
            14 -> _ebean_get_account()
            15 -> _ebean_get_trade()
            16 -> _ebean_get_part()
            17 -> _ebean_get_step()
            18 -> _ebean_get_associations()
            19 -> _ebean_get_counterpart()
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Writes raw and marks the slot loaded, without recording a change. The non-null Long on slot
     * 1 makes a null value fail its cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setField(n: Int, value: Any?) {
        when (n) {
            0 -> _ebean_setni_uuid(value as Uuid?)
            1 -> _ebean_setni_version(value as Long)
            2 -> _ebean_setni_timestamp(value as Instant?)
            3 -> _ebean_setni_symbol(value as String?)
            4 -> _ebean_setni_price(value as XBigNum?)
            5 -> _ebean_setni_fxRatePrice(value as XBigNum?)
            6 -> _ebean_setni_currency(value as String?)
            7 -> _ebean_setni_commission(value as XBigNum?)
            8 -> _ebean_setni_settlement(value as XBigNum?)
            9 -> _ebean_setni_commissionCurrency(value as String?)
            10 -> _ebean_setni_size(value as XBigNum?)
            11 -> _ebean_setni_ident(value as String?)
            12 -> _ebean_setni_multiplier(value as XBigNum?)
            13 -> _ebean_setni_fxRateCommission(value as XBigNum?)
            14 -> _ebean_setni_account(value as AccountDB?)
            15 -> _ebean_setni_trade(value as TradeDB?)
            16 -> _ebean_setni_part(value as PartDB?)
            17 -> _ebean_setni_step(value as StepDB?)
            18 -> _ebean_setni_associations(value as MutableList<ExecutionAssociationDB>?)
            19 -> _ebean_setni_counterpart(value as ExecutionDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Goes through the intercepting setters, so each write is recorded as a change. Slots 2, 3, 10
     * and 12 reach the property setters.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        when (n) {
            0 -> _ebean_set_uuid(value as Uuid?)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_timestamp(value as Instant?)
            3 -> _ebean_set_symbol(value as String?)
            4 -> _ebean_set_price(value as XBigNum?)
            5 -> _ebean_set_fxRatePrice(value as XBigNum?)
            6 -> _ebean_set_currency(value as String?)
            7 -> _ebean_set_commission(value as XBigNum?)
            8 -> _ebean_set_settlement(value as XBigNum?)
            9 -> _ebean_set_commissionCurrency(value as String?)
            10 -> _ebean_set_size(value as XBigNum?)
            11 -> _ebean_set_ident(value as String?)
            12 -> _ebean_set_multiplier(value as XBigNum?)
            13 -> _ebean_set_fxRateCommission(value as XBigNum?)
            14 -> _ebean_set_account(value as AccountDB?)
            15 -> _ebean_set_trade(value as TradeDB?)
            16 -> _ebean_set_part(value as PartDB?)
            17 -> _ebean_set_step(value as StepDB?)
            18 -> _ebean_set_associations(value as MutableList<ExecutionAssociationDB>?)
            19 -> _ebean_set_counterpart(value as ExecutionDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * None of the fields are embedded, so there is nothing to mark here and the next method always
     * returns false.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * Built through the public constructor, so the copy gets a read-write intercept and a fresh
     * random uuid.
     */
    override fun _ebean_newInstance(): Any {
        return ExecutionDB()
    }

    /**
     * Passes null to reach the read-only constructor, which leaves uuid unset.
     */
    override fun _ebean_newInstanceReadOnly(): Any {
        return ExecutionDB(null)
    }

    override fun toString(): String {
        val s = ToStringBuilder()
        toString(s)
        return s.toString()
    }

    /**
     * Reads raw fields and the getni methods only, so printing triggers neither preGetter nor a
     * load. The print order differs from the slot order.
     */
    override fun toString(s: ToStringBuilder) {
        s.start(this)
        s.add("uuid", uuid)
        s.add("timestamp", _ebean_getni_timestamp())
        s.add("symbol", _ebean_getni_symbol())
        s.add("price", price)
        s.add("fxRatePrice", fxRatePrice)
        s.add("currency", currency)
        s.add("commission", commission)
        s.add("settlement", settlement)
        s.add("commissionCurrency", commissionCurrency)
        s.add("size", _ebean_getni_size())
        s.add("ident", ident)
        s.add("multiplier", _ebean_getni_multiplier())
        s.add("fxRateCommission", fxRateCommission)
        s.add("version", version)
        s.add("account", account)
        s.add("trade", trade)
        s.add("part", part)
        s.add("step", step)
        s.add("counterpart", counterpart)
        s.add("associations", associations)
        s.end()
    }

    companion object : EnhancedTransactional {
        /** Raw access to the fields whose property accessors intercept. */
        private val TIMESTAMP_FIELD: Field = ExecutionDB::class.java.getDeclaredField("timestamp").apply { isAccessible = true }
        /**
         * The string must match the backing field name. Renaming the property without renaming it
         * makes getDeclaredField throw NoSuchFieldException when the companion is initialised.
         */
        private val SYMBOL_FIELD: Field = ExecutionDB::class.java.getDeclaredField("symbol").apply { isAccessible = true }
        private val SIZE_FIELD: Field = ExecutionDB::class.java.getDeclaredField("size").apply { isAccessible = true }
        private val MULTIPLIER_FIELD: Field = ExecutionDB::class.java.getDeclaredField("multiplier").apply { isAccessible = true }

        /**
         * Adding or reordering a name here means matching every hard-coded slot number in the
         * accessors and in the four when branches above.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf("uuid", "version", "timestamp", "symbol", "price", "fxRatePrice", "currency", "commission", "settlement", "commissionCurrency", "size", "ident", "multiplier", "fxRateCommission", "account", "trade", "part", "step", "associations", "counterpart")

        /**
         * Looks up the row by primary key in Ebean's default database and returns null when no row
         * has that uuid.
         */
        fun findById(uuid: Uuid): ExecutionDB? {
            return DB.find(ExecutionDB::class.java, uuid)
        }

        fun findByIdent(ident: String): ExecutionDB? {
            // Builds an equality query on the ident column with QExecutionDB and passes it to
            // findOneOrNull.
            return QExecutionDB()._ident().eq(ident).findOneOrNull()
        }
    }
}
