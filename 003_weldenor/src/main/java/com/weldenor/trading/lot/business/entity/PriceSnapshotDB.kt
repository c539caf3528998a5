/*
 * Stores one price reading for a symbol at an instant, with a calendar date and an XBigNum price,
 * in the price_snapshot table. Reads and writes go through an EntityBeanIntercept, keyed by
 * property index in the order of _ebean_props. Public accessors call intercepting helpers, raw
 * helpers only mark a property loaded, and index switches let the persistence layer read or write
 * any property by number. Only symbol has intercepting property accessors, so its raw access uses
 * reflection through SYMBOL_FIELD. Identity is a random UUID set by the public constructor.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

import io.ebean.annotation.Index
import io.ebean.annotation.NotNull
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

/**
 * The unique index on symbol and timestamp means that inserting a second snapshot with the same
 * pair fails.
 */
@Entity
@Table(name="price_snapshot")
@Index(unique=true, columnNames=["symbol", "timestamp"])
public class PriceSnapshotDB : EntityBean {

    /**
     * Index 0 and the identity behind equals and hashCode; the public constructor fills it before
     * any save.
     */
    @NotNull
    @Id
    private var uuid: kotlin.uuid.Uuid? = null

    /**
     * Optimistic-locking version at index 1.
     */
    @Version
    private var version: Long = 0

    /**
     * Index 2; its own accessors intercept, so the helpers below use the property only where
     * interception is wanted.
     */
    @NotNull
    public var symbol: String? = null
        // Callers read and write symbol as a property: both go through the interception, so a
        // change is marked dirty and saved, and an unloaded value is fetched. Raw access goes
        // through SYMBOL_FIELD; the JVM names keep clear of getSymbol/setSymbol below.
        @JvmName("_ebean_prop_getSymbol") get() {
            _ebean_intercept!!.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setSymbol") set(value) {
            // The old value is read through the getter, so preGetter(2) fires before preSetter.
            _ebean_intercept!!.preSetter(true, 2, symbol, value)
            field = value
        }

    /**
     * Index 3; nullable, although it forms half of the unique key.
     */
    private var timestamp: Instant? = null

    /**
     * Index 4; it is set separately from timestamp, and nothing in this class keeps the two
     * consistent.
     */
    private var date: LocalDate? = null

    private var price: XBigNum? = null

    companion object {
        /** Raw access to the symbol field, whose property accessors intercept. */
        private val SYMBOL_FIELD: Field = PriceSnapshotDB::class.java.getDeclaredField("symbol").apply { isAccessible = true }

        /**
         * Names by index; for example, _ebean_getPropertyName(3) returns "timestamp", and every
         * index number in this class must follow this order.
         */
        @JvmField
        val _ebean_props: Array<out String> = arrayOf<String>("uuid", "version", "symbol", "timestamp", "date", "price")
    }
    /**
     * Per-index loaded and dirty state, dereferenced with !! by every intercepted accessor.
     */
    protected var _ebean_intercept: EntityBeanIntercept? = null
    @Transient
    protected var _ebean_identity: Any? = null

    /**
     * The intercept must exist before _ebean_set_uuid runs, because that method dereferences it.
     */
    public constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        this._ebean_set_uuid(Uuid.random())
    }

    public fun getUuid(): kotlin.uuid.Uuid {
        return this._ebean_get_uuid()!!
    }

    public fun setUuid(uuid: kotlin.uuid.Uuid) {
        this._ebean_set_uuid(uuid)
    }

    public fun getVersion(): Long {
        return this._ebean_get_version()
    }

    public fun setVersion(l: Long) {
        this._ebean_set_version(l)
    }

    /**
     * A symbol that is still null after interception becomes UninitializedPropertyAccessException
     * instead of a null result.
     */
    public fun getSymbol(): String {
        return this._ebean_get_symbol()
            ?: throw UninitializedPropertyAccessException("lateinit property symbol has not been initialized")
    }

    public fun setSymbol(s: String) {
        this._ebean_set_symbol(s)
    }

    public fun getTimestamp(): Instant? {
        return this._ebean_get_timestamp()
    }

    public fun setTimestamp(instant: Instant?) {
        this._ebean_set_timestamp(instant)
    }

    public fun getDate(): LocalDate? {
        return this._ebean_get_date()
    }

    public fun setDate(date: LocalDate?) {
        this._ebean_set_date(date)
    }

    public fun getPrice(): XBigNum? {
        return this._ebean_get_price()
    }

    public fun setPrice(num: XBigNum?) {
        this._ebean_set_price(num)
    }

    /**
     * Only another PriceSnapshotDB of exactly this runtime class with the same UUID is equal;
     * equal prices or symbols do not count.
     */
    public override fun equals(other: Any?): Boolean {
        if(this === other) {
            return true
        } else if(javaClass !== other?.javaClass) {
            return false
        } else {
            other as PriceSnapshotDB
            return this._ebean_get_uuid() == other._ebean_get_uuid()
        }
    }

    /**
     * Throws if the UUID is null, which the read-only constructor allows until index 0 is set.
     */
    public override fun hashCode(): Int {
        return this._ebean_get_uuid()!!.hashCode()
    }

    public override fun _ebean_getPropertyNames(): Array<out String> {
        return _ebean_props
    }

    public override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    public override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return this._ebean_intercept
    }

    /**
     * Creates a read-write intercept when none exists, so callers always get one.
     */
    public override fun _ebean_intercept(): EntityBeanIntercept {
        if(this._ebean_intercept == null) {
            this._ebean_intercept = InterceptReadWrite(this)
        }

        return this._ebean_intercept as EntityBeanIntercept
    }

    protected fun _ebean_get_uuid(): kotlin.uuid.Uuid? {
        this._ebean_intercept!!.preGetId()
        return this.uuid
    }

    /**
     * The old value is taken from the raw field, with false passed to preSetter, unlike the other
     * setters here.
     */
    protected fun _ebean_set_uuid(newValue: kotlin.uuid.Uuid?) {
        this._ebean_intercept!!.preSetter(false, 0, this.uuid, newValue)
        this.uuid = newValue
    }

    protected fun _ebean_getni_uuid(): kotlin.uuid.Uuid? {
        return this.uuid
    }

    protected fun _ebean_setni_uuid(_newValue: kotlin.uuid.Uuid?) {
        this.uuid = _newValue
        this._ebean_intercept!!.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        this._ebean_intercept!!.preGetter(1)
        return this.version
    }

    /**
     * The old value comes through _ebean_get_version, so preGetter(1) runs first; timestamp, date
     * and price follow the same pattern.
     */
    protected fun _ebean_set_version(newValue: Long) {
        this._ebean_intercept!!.preSetter(true, 1, this._ebean_get_version(), newValue)
        this.version = newValue
    }

    protected fun _ebean_getni_version(): Long {
        return this.version
    }

    /**
     * Stores the value and marks index 1 loaded without recording a change; each raw setter works
     * this way.
     */
    protected fun _ebean_setni_version(_newValue: Long) {
        this.version = _newValue
        this._ebean_intercept!!.setLoadedProperty(1)
    }

    // The property accessors of symbol intercept; these two pass the interception on to them.
    protected fun _ebean_get_symbol(): String? {
        return this.symbol
    }

    protected fun _ebean_set_symbol(newValue: String?) {
        this.symbol = newValue
    }

    /**
     * Reflection reaches the backing field, because this.symbol would go through preGetter.
     */
    protected fun _ebean_getni_symbol(): String? {
        return SYMBOL_FIELD.get(this) as String?
    }

    /**
     * Skips preSetter in the same way, then marks index 2 loaded.
     */
    protected fun _ebean_setni_symbol(_newValue: String?) {
        SYMBOL_FIELD.set(this, _newValue)
        this._ebean_intercept!!.setLoadedProperty(2)
    }

    protected fun _ebean_get_timestamp(): Instant? {
        this._ebean_intercept!!.preGetter(3)
        return this.timestamp
    }

    protected fun _ebean_set_timestamp(newValue: Instant?) {
        this._ebean_intercept!!.preSetter(true, 3, this._ebean_get_timestamp(), newValue)
        this.timestamp = newValue
    }

    protected fun _ebean_getni_timestamp(): Instant? {
        return this.timestamp
    }

    protected fun _ebean_setni_timestamp(_newValue: Instant?) {
        this.timestamp = _newValue
        this._ebean_intercept!!.setLoadedProperty(3)
    }

    protected fun _ebean_get_date(): LocalDate? {
        this._ebean_intercept!!.preGetter(4)
        return this.date
    }

    protected fun _ebean_set_date(newValue: LocalDate?) {
        this._ebean_intercept!!.preSetter(true, 4, this._ebean_get_date(), newValue)
        this.date = newValue
    }

    protected fun _ebean_getni_date(): LocalDate? {
        return this.date
    }

    protected fun _ebean_setni_date(_newValue: LocalDate?) {
        this.date = _newValue
        this._ebean_intercept!!.setLoadedProperty(4)
    }

    protected fun _ebean_get_price(): XBigNum? {
        this._ebean_intercept!!.preGetter(5)
        return this.price
    }

    protected fun _ebean_set_price(newValue: XBigNum?) {
        this._ebean_intercept!!.preSetter(true, 5, this._ebean_get_price(), newValue)
        this.price = newValue
    }

    protected fun _ebean_getni_price(): XBigNum? {
        return this.price
    }

    protected fun _ebean_setni_price(_newValue: XBigNum?) {
        this.price = _newValue
        this._ebean_intercept!!.setLoadedProperty(5)
    }

    /**
     * Raw read by index; for example, index 5 returns the stored price, or null, without any
     * interception.
     */
    public override fun _ebean_getField(index: Int): Any? {
        return when(index) {
            0 -> this.uuid
            1 -> this.version
            2 -> this._ebean_getni_symbol()
            3 -> this.timestamp
            4 -> this.date
            5 -> this.price
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    /**
     * Intercepted read by index, with the same effect as calling the public getter.
     */
    public override fun _ebean_getFieldIntercept(index: Int): Any? {
        return when(index) {
            0 -> this._ebean_get_uuid()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_symbol()
            3 -> this._ebean_get_timestamp()
            4 -> this._ebean_get_date()
            5 -> this._ebean_get_price()
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    /**
     * Raw write by index; the value must match the cast for its index, e.g. an Instant for 3.
     */
    public override fun _ebean_setField(index: Int, o: Any?) {
        when(index) {
            0 -> this._ebean_setni_uuid(o as kotlin.uuid.Uuid?)
            1 -> this._ebean_setni_version(o as Long)
            2 -> this._ebean_setni_symbol(o as String?)
            3 -> this._ebean_setni_timestamp(o as Instant?)
            4 -> this._ebean_setni_date(o as LocalDate?)
            5 -> this._ebean_setni_price(o as XBigNum?)
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    /**
     * Intercepted write by index, so the change is passed to preSetter and tracked.
     */
    public override fun _ebean_setFieldIntercept(index: Int, o: Any?) {
        when(index) {
            0 -> this._ebean_set_uuid(o as kotlin.uuid.Uuid?)
            1 -> this._ebean_set_version(o as Long)
            2 -> this._ebean_set_symbol(o as String?)
            3 -> this._ebean_set_timestamp(o as Instant?)
            4 -> this._ebean_set_date(o as LocalDate?)
            5 -> this._ebean_set_price(o as XBigNum?)
            else -> throw RuntimeException("Invalid index " + index)
        }
    }

    /**
     * Nothing embedded is declared here, so there is nothing to mark and the check is always
     * false.
     */
    public override fun _ebean_setEmbeddedLoaded() {
    }

    public override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    public override fun _ebean_newInstance(): Any? {
        return PriceSnapshotDB()
    }

    /**
     * Read-only instance with no UUID; the argument only selects this constructor.
     */
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    public override fun _ebean_newInstanceReadOnly(): Any? {
        return PriceSnapshotDB(null as EntityBean?)
    }

    public override fun toString(): String {
        val builder = ToStringBuilder()
        this.toString(builder)
        return builder.toString()
    }

    /**
     * Uses raw values so printing never triggers preGetter; version comes last, not in index
     * order.
     */
    public override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", this.uuid)
        sb.add("symbol", this._ebean_getni_symbol())
        sb.add("timestamp", this.timestamp)
        sb.add("date", this.date)
        sb.add("price", this.price)
        sb.add("version", this.version)
        sb.end()
    }
}
