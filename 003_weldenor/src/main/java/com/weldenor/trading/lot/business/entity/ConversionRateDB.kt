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

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate

/**
 * Ebean entity for the conversion_rate table, enhanced by hand; indexes 0..5 match _ebean_props
 * and every when branch.
 */
@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name = "conversion_rate")
class ConversionRateDB : EntityBean {
    @Id
    @NotNull
    private var uuid: Uuid? = null
    @Version
    private var version: Long = 0
    @JvmField
    var from: String? = null
    @JvmField
    var to: String? = null
    @JvmField
    var date: LocalDate? = null
    @JvmField
    var rate: XBigNum? = null
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept
    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    /**
     * A random uuid is set through the intercept right after it is created, so identity holds
     * before persisting.
     */
    constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        this._ebean_set_uuid(Uuid.random())
    }

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(position: Int): String {
        return _ebean_props[position]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept {
        return this._ebean_intercept
    }

    /**
     * Recreates a missing intercept lazily instead of failing.
     */
    override fun _ebean_intercept(): EntityBeanIntercept {
        if (this._ebean_intercept == null) this._ebean_intercept = InterceptReadWrite(this)
        return this._ebean_intercept
    }

    /**
     * Equality and hashing rest on uuid only; two rows for the same from, to and date stay
     * distinct.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass !== other.javaClass) return false
        val dbeanOther = other as ConversionRateDB
        return this._ebean_get_uuid() == dbeanOther._ebean_get_uuid()
    }

    /**
     * Fails with a null pointer exception if the uuid was cleared to null.
     */
    override fun hashCode(): Int {
        return this._ebean_get_uuid()!!.hashCode()
    }

    fun getUuid(): Uuid? {
        return this._ebean_get_uuid()
    }

    fun setUuid(uuid: Uuid) {
        this._ebean_set_uuid(uuid)
    }

    /**
     * Id reads use preGetId so they do not load the rest of the bean.
     */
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
        // The old value is read through the intercepting getter first, which may lazy load before
        // the change is tracked.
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

    /**
     * Throws if from was never set rather than exposing null.
     */
    fun getFrom(): String {
        return this._ebean_get_from()
            ?: throw UninitializedPropertyAccessException("lateinit property from has not been initialized")
    }

    fun setFrom(from: String) {
        this._ebean_set_from(from)
    }

    protected fun _ebean_get_from(): String? {
        this._ebean_intercept.preGetter(2)
        return this.from
    }

    protected fun _ebean_set_from(from: String?) {
        this._ebean_intercept.preSetter(true, 2, this._ebean_get_from(), from)
        this.from = from
    }

    protected fun _ebean_getni_from(): String? {
        return this.from
    }

    protected fun _ebean_setni_from(from: String?) {
        this.from = from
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
        this._ebean_intercept.preGetter(3)
        return this.to
    }

    protected fun _ebean_set_to(to: String?) {
        this._ebean_intercept.preSetter(true, 3, this._ebean_get_to(), to)
        this.to = to
    }

    protected fun _ebean_getni_to(): String? {
        return this.to
    }

    protected fun _ebean_setni_to(to: String?) {
        this.to = to
        this._ebean_intercept.setLoadedProperty(3)
    }

    /**
     * Throws if date was never set rather than exposing null.
     */
    fun getDate(): LocalDate {
        return this._ebean_get_date()
            ?: throw UninitializedPropertyAccessException("lateinit property date has not been initialized")
    }

    fun setDate(date: LocalDate) {
        this._ebean_set_date(date)
    }

    protected fun _ebean_get_date(): LocalDate? {
        this._ebean_intercept.preGetter(4)
        return this.date
    }

    protected fun _ebean_set_date(date: LocalDate?) {
        this._ebean_intercept.preSetter(true, 4, this._ebean_get_date(), date)
        this.date = date
    }

    protected fun _ebean_getni_date(): LocalDate? {
        return this.date
    }

    protected fun _ebean_setni_date(date: LocalDate?) {
        this.date = date
        this._ebean_intercept.setLoadedProperty(4)
    }

    /**
     * Throws if rate was never set rather than exposing null.
     */
    fun getRate(): XBigNum {
        return this._ebean_get_rate()
            ?: throw UninitializedPropertyAccessException("lateinit property rate has not been initialized")
    }

    fun setRate(rate: XBigNum) {
        this._ebean_set_rate(rate)
    }

    protected fun _ebean_get_rate(): XBigNum? {
        this._ebean_intercept.preGetter(5)
        return this.rate
    }

    protected fun _ebean_set_rate(rate: XBigNum?) {
        this._ebean_intercept.preSetter(true, 5, this._ebean_get_rate(), rate)
        this.rate = rate
    }

    protected fun _ebean_getni_rate(): XBigNum? {
        return this.rate
    }

    protected fun _ebean_setni_rate(rate: XBigNum?) {
        this.rate = rate
        this._ebean_intercept.setLoadedProperty(5)
    }

    /**
     * Plain field access by index without interception; any index outside 0..5 throws.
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
                return this.from
            }

            3 -> {
                return this.to
            }

            4 -> {
                return this.date
            }

            5 -> {
                return this.rate
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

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
     * Loading path: marks properties loaded, not dirty; a null version fails the Long cast.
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
     * Tracked path: each change goes through preSetter and counts toward the next update.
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

    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * Ebean creates beans through this, which also assigns a random uuid that a load replaces.
     */
    override fun _ebean_newInstance(): Any {
        return ConversionRateDB()
    }

    // Builds a read-only instance; the argument only selects this constructor.
    protected constructor(ignore: EntityBean?) {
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
     * Uses fields directly so printing never triggers a lazy load.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", this.uuid)
        sb.add("from", this.from)
        sb.add("to", this.to)
        sb.add("date", this.date)
        sb.add("rate", this.rate)
        sb.add("version", this.version)
        sb.end()
    }

    /**
     * Order fixes the property indexes; keep it matched to the when branches.
     */
    companion object {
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
