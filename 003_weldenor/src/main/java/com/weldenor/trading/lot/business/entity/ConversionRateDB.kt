/*
 * Maps one row of the conversion_rate table to an Ebean entity bean with six properties, addressed
 * by index 0 to 5 in _ebean_props order: uuid, version, from, to, date and rate. from, to, date
 * and rate intercept in their own property accessors, while uuid and version intercept in their
 * _ebean_get_/_ebean_set_ methods. Raw reads and writes of the four go through reflective Field
 * handles so they bypass those accessors. The index dispatchers send reads and writes either
 * through interception or raw, and a raw write also marks its property loaded; each constructor
 * assigns _ebean_intercept before anything else touches it.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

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

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

/**
 * The index each property passes to preGetter, preSetter and setLoadedProperty must match its
 * position in _ebean_props and its branch in all four when dispatchers.
 */
@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name = "conversion_rate")
class ConversionRateDB : EntityBean {
    /**
     * Index 0; the public constructor fills it with a random Uuid, so a new rate has an id before
     * it is saved.
     */
    @Id
    @NotNull
    private var uuid: Uuid? = null
    @Version
    private var version: Long = 0
    /**
     * Index 2. Like the other initializers, this one writes the backing field without calling the
     * setter, so it runs safely before _ebean_intercept is assigned.
     */
    var from: String? = null
        // Callers read and write from, to, date and rate as properties: both go through the
        // interception, so a change is marked dirty and saved, and an unloaded value is fetched.
        // Raw access goes through FROM_FIELD, TO_FIELD, DATE_FIELD and RATE_FIELD; the JVM names
        // keep clear of the getX/setX functions below.
        @JvmName("_ebean_prop_getFrom") get() {
            _ebean_intercept.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setFrom") set(value) {
            // Reading from here calls the getter, so preGetter(2) runs first and preSetter
            // receives the loaded old value; to, date and rate do the same with indexes 3, 4 and
            // 5.
            _ebean_intercept.preSetter(true, 2, from, value)
            field = value
        }
    /**
     * Index 3, intercepting in its own accessors the same way from does.
     */
    var to: String? = null
        @JvmName("_ebean_prop_getTo") get() {
            _ebean_intercept.preGetter(3)
            return field
        }
        @JvmName("_ebean_prop_setTo") set(value) {
            _ebean_intercept.preSetter(true, 3, to, value)
            field = value
        }
    /**
     * Index 4, a kotlinx LocalDate that the raw paths cast and store as is.
     */
    var date: LocalDate? = null
        @JvmName("_ebean_prop_getDate") get() {
            _ebean_intercept.preGetter(4)
            return field
        }
        @JvmName("_ebean_prop_setDate") set(value) {
            _ebean_intercept.preSetter(true, 4, date, value)
            field = value
        }
    /**
     * Index 5; its raw read and write cast to XBigNum? and touch nothing else.
     */
    var rate: XBigNum? = null
        @JvmName("_ebean_prop_getRate") get() {
            _ebean_intercept.preGetter(5)
            return field
        }
        @JvmName("_ebean_prop_setRate") set(value) {
            _ebean_intercept.preSetter(true, 5, rate, value)
            field = value
        }
    /**
     * Read-write when built by the public constructor, read-only when built by the constructor
     * taking an EntityBean.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept
    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    constructor() {
        // Must precede _ebean_set_uuid, which calls preSetter on this intercept.
        this._ebean_intercept = InterceptReadWrite(this)
        // Each instance from this constructor, including copies from _ebean_newInstance, gets its
        // own random id.
        this._ebean_set_uuid(Uuid.random())
    }

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(position: Int): String {
        // A position outside 0 to 5 throws an index-out-of-bounds exception from the array.
        return _ebean_props[position]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept {
        return this._ebean_intercept
    }

    override fun _ebean_intercept(): EntityBeanIntercept {
        if (this._ebean_intercept == null) this._ebean_intercept = InterceptReadWrite(this)
        return this._ebean_intercept
    }

    /**
     * Equal only for identical classes with equal ids, read through _ebean_get_uuid so that
     * preGetId runs; two null ids also compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass !== other.javaClass) return false
        val otherRate = other as ConversionRateDB
        return this._ebean_get_uuid() == otherRate._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        // Requires a non-null id: the !! throws on a read-only instance whose uuid was never set
        // or loaded.
        return this._ebean_get_uuid()!!.hashCode()
    }

    fun getUuid(): Uuid? {
        return this._ebean_get_uuid()
    }

    fun setUuid(uuid: Uuid) {
        this._ebean_set_uuid(uuid)
    }

    protected fun _ebean_get_uuid(): Uuid? {
        this._ebean_intercept.preGetId()
        return this.uuid
    }

    protected fun _ebean_set_uuid(uuid: Uuid?) {
        this._ebean_intercept.preSetter(false, 0, this.uuid, uuid)
        this.uuid = uuid
    }

    protected fun _ebean_getni_uuid(): Uuid? {
        return this.uuid
    }

    /**
     * Raw write for loaded values: stores the id, then marks index 0 loaded without calling
     * preSetter.
     */
    protected fun _ebean_setni_uuid(uuid: Uuid?) {
        this.uuid = uuid
        this._ebean_intercept.setLoadedProperty(0)
    }

    fun getVersion(): Long {
        return this._ebean_get_version()
    }

    fun setVersion(version: Long) {
        this._ebean_set_version(version)
    }

    protected fun _ebean_get_version(): Long {
        this._ebean_intercept.preGetter(1)
        return this.version
    }

    protected fun _ebean_set_version(version: Long) {
        // The old value comes through _ebean_get_version, so preGetter(1) runs before preSetter
        // records the change.
        this._ebean_intercept.preSetter(true, 1, this._ebean_get_version(), version)
        this.version = version
    }

    protected fun _ebean_getni_version(): Long {
        return this.version
    }

    protected fun _ebean_setni_version(version: Long) {
        this.version = version
        this._ebean_intercept.setLoadedProperty(1)
    }

    fun getFrom(): String {
        // A null from throws UninitializedPropertyAccessException, so this getter never returns
        // null; getTo, getDate and getRate keep the same rule.
        return this._ebean_get_from()
            ?: throw UninitializedPropertyAccessException("lateinit property from has not been initialized")
    }

    fun setFrom(from: String) {
        this._ebean_set_from(from)
    }

    // The property accessors of from, to, date and rate intercept; their _ebean_get_ and
    // _ebean_set_ pass the interception on to them.
    protected fun _ebean_get_from(): String? {
        return this.from
    }

    protected fun _ebean_set_from(from: String?) {
        this.from = from
    }

    protected fun _ebean_getni_from(): String? {
        // Reflection is needed for a raw read, because this.from inside the class would still run
        // the intercepting getter.
        return FROM_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_from(from: String?) {
        FROM_FIELD.set(this, from)
        // Marks index 2 loaded only after the value is stored, and without calling preSetter.
        this._ebean_intercept.setLoadedProperty(2)
    }

    fun getTo(): String {
        return this._ebean_get_to()
            ?: throw UninitializedPropertyAccessException("lateinit property to has not been initialized")
    }

    fun setTo(to: String) {
        this._ebean_set_to(to)
    }

    protected fun _ebean_get_to(): String? {
        return this.to
    }

    protected fun _ebean_set_to(to: String?) {
        this.to = to
    }

    protected fun _ebean_getni_to(): String? {
        return TO_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_to(to: String?) {
        TO_FIELD.set(this, to)
        this._ebean_intercept.setLoadedProperty(3)
    }

    fun getDate(): LocalDate {
        return this._ebean_get_date()
            ?: throw UninitializedPropertyAccessException("lateinit property date has not been initialized")
    }

    fun setDate(date: LocalDate) {
        this._ebean_set_date(date)
    }

    protected fun _ebean_get_date(): LocalDate? {
        return this.date
    }

    protected fun _ebean_set_date(date: LocalDate?) {
        this.date = date
    }

    protected fun _ebean_getni_date(): LocalDate? {
        return DATE_FIELD.get(this) as LocalDate?
    }

    protected fun _ebean_setni_date(date: LocalDate?) {
        DATE_FIELD.set(this, date)
        this._ebean_intercept.setLoadedProperty(4)
    }

    fun getRate(): XBigNum {
        return this._ebean_get_rate()
            ?: throw UninitializedPropertyAccessException("lateinit property rate has not been initialized")
    }

    fun setRate(rate: XBigNum) {
        this._ebean_set_rate(rate)
    }

    protected fun _ebean_get_rate(): XBigNum? {
        return this.rate
    }

    protected fun _ebean_set_rate(rate: XBigNum?) {
        this.rate = rate
    }

    protected fun _ebean_getni_rate(): XBigNum? {
        return RATE_FIELD.get(this) as XBigNum?
    }

    protected fun _ebean_setni_rate(rate: XBigNum?) {
        RATE_FIELD.set(this, rate)
        this._ebean_intercept.setLoadedProperty(5)
    }

    /**
     * Raw read by index with no interception; for example, n = 5 returns the rate through
     * RATE_FIELD. Any n outside 0 to 5 throws.
     */
    override fun _ebean_getField(n: Int): Any? {
        when (n) {
            0 -> {
                return this.uuid
            }

            1 -> {
                return this.version
            }

            2 -> {
                return this._ebean_getni_from()
            }

            3 -> {
                return this._ebean_getni_to()
            }

            4 -> {
                return this._ebean_getni_date()
            }

            5 -> {
                return this._ebean_getni_rate()
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Intercepted read by index: every branch takes the _ebean_get_ path, so preGetter or preGetId
     * runs first.
     */
    override fun _ebean_getFieldIntercept(n: Int): Any? {
        when (n) {
            0 -> {
                return this._ebean_get_uuid()
            }

            1 -> {
                return this._ebean_get_version()
            }

            2 -> {
                return this._ebean_get_from()
            }

            3 -> {
                return this._ebean_get_to()
            }

            4 -> {
                return this._ebean_get_date()
            }

            5 -> {
                return this._ebean_get_rate()
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Raw write by index that marks the property loaded; a null for index 1 fails the cast to
     * Long.
     */
    override fun _ebean_setField(n: Int, value: Any?) {
        when (n) {
            0 -> {
                this._ebean_setni_uuid(value as Uuid?)
            }

            1 -> {
                this._ebean_setni_version(value as Long)
            }

            2 -> {
                this._ebean_setni_from(value as String?)
            }

            3 -> {
                this._ebean_setni_to(value as String?)
            }

            4 -> {
                this._ebean_setni_date(value as LocalDate?)
            }

            5 -> {
                this._ebean_setni_rate(value as XBigNum?)
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Intercepted write by index through the _ebean_set_ methods, with the same cast rules as
     * _ebean_setField.
     */
    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        when (n) {
            0 -> {
                this._ebean_set_uuid(value as Uuid?)
            }

            1 -> {
                this._ebean_set_version(value as Long)
            }

            2 -> {
                this._ebean_set_from(value as String?)
            }

            3 -> {
                this._ebean_set_to(value as String?)
            }

            4 -> {
                this._ebean_set_date(value as LocalDate?)
            }

            5 -> {
                this._ebean_set_rate(value as XBigNum?)
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Both embedded hooks do nothing, since none of the six properties is an embedded bean.
     */
    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        // Uses the public constructor, so the new instance gets a fresh random uuid and a
        // read-write intercept.
        return ConversionRateDB()
    }

    // Builds a read-only instance; the argument only selects this constructor.
    protected constructor(ignore: EntityBean?) {
        // Assigns no uuid, so hashCode throws until one is set or loaded.
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return ConversionRateDB(null)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Reads every value raw, so printing neither triggers loading nor throws on a null from, to,
     * date or rate.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", this.uuid)
        sb.add("from", this._ebean_getni_from())
        sb.add("to", this._ebean_getni_to())
        sb.add("date", this._ebean_getni_date())
        sb.add("rate", this._ebean_getni_rate())
        sb.add("version", this.version)
        sb.end()
    }

    companion object {
        /** Raw access to the fields whose property accessors intercept. */
        private val FROM_FIELD: Field = ConversionRateDB::class.java.getDeclaredField("from").apply { isAccessible = true }
        private val TO_FIELD: Field = ConversionRateDB::class.java.getDeclaredField("to").apply { isAccessible = true }
        private val DATE_FIELD: Field = ConversionRateDB::class.java.getDeclaredField("date").apply { isAccessible = true }
        private val RATE_FIELD: Field = ConversionRateDB::class.java.getDeclaredField("rate").apply { isAccessible = true }

        /**
         * Property names by index, shared by all instances through _ebean_getPropertyName;
         * position n names the property that index n means in every dispatcher above.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf(
            "uuid",
            "version",
            "from",
            "to",
            "date",
            "rate"
        )
    }
}
