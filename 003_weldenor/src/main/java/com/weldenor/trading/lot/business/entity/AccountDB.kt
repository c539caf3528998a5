/*
 * Maps one row of the account table to an Ebean entity bean whose reads and writes pass through an
 * EntityBeanIntercept, addressing each property by an index from 0 to 6 in the order of
 * _ebean_props. Each property has two paths. The intercepting path (getX/setX and
 * _ebean_get_/_ebean_set_) calls preGetter or preSetter before touching the value. The raw path
 * (_ebean_getni_/_ebean_setni_) skips interception and, on a write, marks the property loaded. The
 * index-based _ebean_getField family picks one of these paths by number, and every constructor
 * must assign _ebean_intercept before any accessor runs.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.annotation.NotNull
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The index a property passes to preGetter, preSetter and setLoadedProperty must equal its
 * position in _ebean_props and its branch in all four when dispatchers; moving one without the
 * others sends changes to the wrong property.
 */
@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name = "account")
class AccountDB : EntityBean {
    /**
     * Index 0; the public constructor fills it with a random Uuid, so a new account has an id
     * before it is ever saved.
     */
    @Id
    @NotNull
    private var uuid: Uuid? = null
    @Version
    private var version: Long = 0
    /**
     * Index 2. The initializer writes the backing field without calling the setter, which matters
     * because _ebean_intercept is still unassigned while initializers run.
     */
    @NotNull
    var name: String? = null
        // Callers read and write name and baseCurrency as properties: both go through the
        // interception, so a change is marked dirty and saved, and an unloaded value is fetched.
        // Raw access goes through NAME_FIELD and BASE_CURRENCY_FIELD; the JVM names keep clear of
        // the getX/setX functions below.
        @JvmName("_ebean_prop_getName") get() {
            _ebean_intercept.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setName") set(value) {
            // Reading name here calls the getter, so preGetter(2) runs first and the old value
            // handed to preSetter is the loaded one.
            _ebean_intercept.preSetter(true, 2, name, value)
            field = value
        }
    /**
     * Index 3; with no custom accessors, its interception lives in _ebean_get_accountNbr and
     * _ebean_set_accountNbr instead.
     */
    @Column(name = "account_nbr")
    private var accountNbr: String? = null
    @Column(name = "base_currency")
    @NotNull
    var baseCurrency: String? = null
        @JvmName("_ebean_prop_getBaseCurrency") get() {
            _ebean_intercept.preGetter(4)
            return field
        }
        @JvmName("_ebean_prop_setBaseCurrency") set(value) {
            _ebean_intercept.preSetter(true, 4, baseCurrency, value)
            field = value
        }
    /**
     * Indexes 5 and 6, intercepted through their _ebean_ methods like accountNbr; demo stays false
     * until it is set or loaded.
     */
    private var description: String? = null
    private var demo: Boolean = false
    /**
     * Chosen by the constructor: read-write for the public constructor, read-only for the one
     * taking an EntityBean argument.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept
    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    constructor() {
        // Must come before _ebean_set_uuid, which calls preSetter on this intercept; in the other
        // order that call would reach an unassigned field.
        this._ebean_intercept = InterceptReadWrite(this)
        // Each instance from this constructor, including copies from _ebean_newInstance, starts
        // with its own random id.
        this._ebean_set_uuid(Uuid.random())
    }

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(position: Int): String {
        // A position outside 0 to 6 throws an index-out-of-bounds exception from the array.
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
     * Two accounts are equal only when their classes are identical and their ids, read through
     * _ebean_get_uuid so that preGetId runs first, are equal; two instances whose ids are both
     * null also compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass !== other.javaClass) return false
        val otherAccount = other as AccountDB
        return this._ebean_get_uuid() == otherAccount._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        // Requires a non-null id: the !! throws on an instance from the read-only constructor
        // whose uuid was never set or loaded.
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
     * Raw write for values coming from the database: it stores the id, then marks index 0 loaded
     * without calling preSetter.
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
        // The old value is read through _ebean_get_version, so preGetter(1) runs before preSetter
        // records the change; accountNbr, description and demo follow the same order.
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

    fun getName(): String {
        // The property is nullable, but this getter promises a String, so a null name (as on a
        // fresh instance before setName) throws UninitializedPropertyAccessException;
        // getBaseCurrency keeps the same rule.
        return this._ebean_get_name()
            ?: throw UninitializedPropertyAccessException("lateinit property name has not been initialized")
    }

    fun setName(name: String) {
        this._ebean_set_name(name)
    }

    // The property accessors of name and baseCurrency intercept; their _ebean_get_ and _ebean_set_
    // pass the interception on to them.
    protected fun _ebean_get_name(): String? {
        return this.name
    }

    protected fun _ebean_set_name(name: String?) {
        this.name = name
    }

    protected fun _ebean_getni_name(): String? {
        // Reflection on the backing field is the only raw read here, because this.name inside the
        // class would still run the intercepting getter.
        return NAME_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_name(name: String?) {
        NAME_FIELD.set(this, name)
        this._ebean_intercept.setLoadedProperty(2)
    }

    fun getAccountNbr(): String? {
        return this._ebean_get_accountNbr()
    }

    fun setAccountNbr(accountNbr: String?) {
        this._ebean_set_accountNbr(accountNbr)
    }

    protected fun _ebean_get_accountNbr(): String? {
        this._ebean_intercept.preGetter(3)
        return this.accountNbr
    }

    protected fun _ebean_set_accountNbr(accountNbr: String?) {
        this._ebean_intercept.preSetter(true, 3, this._ebean_get_accountNbr(), accountNbr)
        this.accountNbr = accountNbr
    }

    protected fun _ebean_getni_accountNbr(): String? {
        return this.accountNbr
    }

    protected fun _ebean_setni_accountNbr(accountNbr: String?) {
        this.accountNbr = accountNbr
        this._ebean_intercept.setLoadedProperty(3)
    }

    fun getBaseCurrency(): String {
        return this._ebean_get_baseCurrency()
            ?: throw UninitializedPropertyAccessException("lateinit property baseCurrency has not been initialized")
    }

    fun setBaseCurrency(baseCurrency: String) {
        this._ebean_set_baseCurrency(baseCurrency)
    }

    protected fun _ebean_get_baseCurrency(): String? {
        return this.baseCurrency
    }

    protected fun _ebean_set_baseCurrency(baseCurrency: String?) {
        this.baseCurrency = baseCurrency
    }

    protected fun _ebean_getni_baseCurrency(): String? {
        return BASE_CURRENCY_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_baseCurrency(baseCurrency: String?) {
        BASE_CURRENCY_FIELD.set(this, baseCurrency)
        this._ebean_intercept.setLoadedProperty(4)
    }

    fun getDescription(): String? {
        return this._ebean_get_description()
    }

    fun setDescription(description: String?) {
        this._ebean_set_description(description)
    }

    protected fun _ebean_get_description(): String? {
        this._ebean_intercept.preGetter(5)
        return this.description
    }

    protected fun _ebean_set_description(description: String?) {
        this._ebean_intercept.preSetter(true, 5, this._ebean_get_description(), description)
        this.description = description
    }

    protected fun _ebean_getni_description(): String? {
        return this.description
    }

    protected fun _ebean_setni_description(description: String?) {
        this.description = description
        this._ebean_intercept.setLoadedProperty(5)
    }

    fun getDemo(): Boolean {
        return this._ebean_get_demo()
    }

    fun setDemo(demo: Boolean) {
        this._ebean_set_demo(demo)
    }

    protected fun _ebean_get_demo(): Boolean {
        this._ebean_intercept.preGetter(6)
        return this.demo
    }

    protected fun _ebean_set_demo(demo: Boolean) {
        this._ebean_intercept.preSetter(true, 6, this._ebean_get_demo(), demo)
        this.demo = demo
    }

    protected fun _ebean_getni_demo(): Boolean {
        return this.demo
    }

    protected fun _ebean_setni_demo(demo: Boolean) {
        this.demo = demo
        this._ebean_intercept.setLoadedProperty(6)
    }

    /**
     * Raw read by index: plain fields are returned directly, and name and baseCurrency come
     * through reflection, so no interception runs. For example, n = 4 returns the base currency
     * exactly as stored. Any n outside 0 to 6 throws.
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
                return this._ebean_getni_name()
            }

            3 -> {
                return this.accountNbr
            }

            4 -> {
                return this._ebean_getni_baseCurrency()
            }

            5 -> {
                return this.description
            }

            6 -> {
                return this.demo
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Intercepted read by index: every branch takes the _ebean_get_ path, so preGetter or preGetId
     * runs and an unloaded value can be fetched.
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
                return this._ebean_get_name()
            }

            3 -> {
                return this._ebean_get_accountNbr()
            }

            4 -> {
                return this._ebean_get_baseCurrency()
            }

            5 -> {
                return this._ebean_get_description()
            }

            6 -> {
                return this._ebean_get_demo()
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Raw write by index that also marks the property loaded. The value must fit the property's
     * type, and a null for index 1 or 6 fails the cast to Long or Boolean.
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
                this._ebean_setni_name(value as String?)
            }

            3 -> {
                this._ebean_setni_accountNbr(value as String?)
            }

            4 -> {
                this._ebean_setni_baseCurrency(value as String?)
            }

            5 -> {
                this._ebean_setni_description(value as String?)
            }

            6 -> {
                this._ebean_setni_demo(value as Boolean)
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
                this._ebean_set_name(value as String?)
            }

            3 -> {
                this._ebean_set_accountNbr(value as String?)
            }

            4 -> {
                this._ebean_set_baseCurrency(value as String?)
            }

            5 -> {
                this._ebean_set_description(value as String?)
            }

            6 -> {
                this._ebean_set_demo(value as Boolean)
            }

            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Both embedded hooks do nothing, since none of the seven properties is an embedded bean.
     */
    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        // Goes through the public constructor, so the new instance gets its own random uuid and a
        // read-write intercept.
        return AccountDB()
    }

    // Builds a read-only instance; the argument only selects this constructor.
    protected constructor(ignore: EntityBean?) {
        // No uuid is assigned here, so hashCode throws until one is set or loaded.
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return AccountDB(null)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Every value is read raw, so printing a bean neither triggers loading nor hits getName's null
     * check; version is listed last, out of index order.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", this.uuid)
        sb.add("name", this._ebean_getni_name())
        sb.add("accountNbr", this.accountNbr)
        sb.add("baseCurrency", this._ebean_getni_baseCurrency())
        sb.add("description", this.description)
        sb.add("demo", this.demo)
        sb.add("version", this.version)
        sb.end()
    }

    companion object {
        /** Raw access to the fields whose property accessors intercept. */
        private val NAME_FIELD: Field = AccountDB::class.java.getDeclaredField("name").apply { isAccessible = true }
        private val BASE_CURRENCY_FIELD: Field = AccountDB::class.java.getDeclaredField("baseCurrency").apply { isAccessible = true }

        /**
         * Property names by index, shared by all instances through _ebean_getPropertyName;
         * position n names the property that index n means in every dispatcher above.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf(
            "uuid",
            "version",
            "name",
            "accountNbr",
            "baseCurrency",
            "description",
            "demo"
        )
    }
}
