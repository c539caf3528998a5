/*
 * Maps the generic_value table to an Ebean entity bean with a uuid id, a version, context and key,
 * one nullable column for each of eight value types and a link to a GenericContainerDB. Each of
 * the thirteen properties has a fixed index, its position in _ebean_props, and every intercept
 * call and index switch uses that number. Public getX/setX call _ebean_get_/_ebean_set_, which
 * notify the EntityBeanIntercept before touching a field; the getni/setni pair skips that and only
 * marks properties loaded. Context, key and container intercept in their own property accessors
 * and are read raw by reflection.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

import io.ebean.annotation.NotNull
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Property indexes run uuid 0, version 1, context 2, key 3, the eight value columns 4 to 11 and
 * container 12; the value columns carry no check that only one of them is filled.
 */
@Entity
@Table(name = "generic_value")
class GenericValueDB : EntityBean {

    //---fields---------------------------------

    // The fields are only read and written through the _ebean_* methods below,
    // so that lazy loading and dirty checking see every access.

    @Id
    @NotNull
    private var uuid: Uuid? = null


    @Version
    private var version: Long = 0

    /**
     * Context, key and container are public properties whose accessors intercept, so callers' reads
     * load lazily and their writes are tracked as dirty. Raw access goes through CONTEXT_FIELD,
     * KEY_FIELD and CONTAINER_FIELD; the JVM names keep clear of the getX/setX functions below.
     */
    var context: String? = null
        @JvmName("_ebean_prop_getContext") get() {
            // 2 is context's position in _ebean_props, so the intercept loads or checks exactly
            // this property before the field is returned.
            _ebean_intercept!!.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setContext") set(value) {
            // Reading context here calls the getter above, so preGetter(2) runs before preSetter
            // is given the old value to compare with the new one.
            _ebean_intercept!!.preSetter(true, 2, context, value)
            // The field is assigned only after preSetter has seen the old value; swapping these
            // two lines would pass the new value as both old and new.
            field = value
        }

    var key: String? = null
        @JvmName("_ebean_prop_getKey") get() {
            // Index 3, the same number key holds in _ebean_props and in the when blocks below.
            _ebean_intercept!!.preGetter(3)
            return field
        }
        @JvmName("_ebean_prop_setKey") set(value) {
            // As with context, the old value is fetched through the intercepting getter before
            // preSetter runs.
            _ebean_intercept!!.preSetter(true, 3, key, value)
            field = value
        }


    /**
     * Index 4; this and the following value columns have no property accessors of their own and
     * are intercepted in their _ebean_get_/_ebean_set_ methods.
     */
    @Column(name = "boolean_value")
    private var booleanValue: Boolean? = null


    /**
     * Index 5.
     */
    @Column(name = "decimal_value")
    private var decimalValue: XBigNum? = null


    /**
     * Index 6.
     */
    @Column(name = "int_value")
    private var intValue: Int? = null


    /**
     * Index 7; nullable, unlike version.
     */
    @Column(name = "long_value")
    private var longValue: Long? = null


    /**
     * Index 8.
     */
    @Column(name = "string_value")
    private var stringValue: String? = null


    /**
     * Index 9.
     */
    @Column(name = "local_date")
    private var localDate: LocalDate? = null


    /**
     * Index 10.
     */
    @Column(name = "local_time")
    private var localTime: LocalTime? = null


    /**
     * Index 11, the last value column before container.
     */
    @Column(name = "instant_value")
    private var instantValue: Instant? = null


    /**
     * Index 12; many value rows can reference one GenericContainerDB through the container_id
     * column.
     */
    @ManyToOne
    @JoinColumn(name = "container_id")
    var container: GenericContainerDB? = null
        @JvmName("_ebean_prop_getContainer") get() {
            // preGetter(12) runs before the reference is returned, so an unloaded container is
            // loaded first.
            _ebean_intercept!!.preGetter(12)
            return field
        }
        @JvmName("_ebean_prop_setContainer") set(value) {
            // The old reference comes through the intercepting getter, so preGetter(12) precedes
            // preSetter, and the field changes only after both.
            _ebean_intercept!!.preSetter(true, 12, container, value)
            field = value
        }

    //---accessors------------------------------

    fun getUuid(): Uuid = this._ebean_get_uuid()!!

    /**
     * Going through _ebean_set_uuid means the intercept sees the new id like any other write.
     */
    fun setUuid(uuid: Uuid) {
        this._ebean_set_uuid(uuid)
    }

    /**
     * Reads through preGetter(1), so an unloaded version is loaded before it is returned.
     */
    fun getVersion(): Long = this._ebean_get_version()

    fun setVersion(version: Long) {
        this._ebean_set_version(version)
    }

    /**
     * A null context is reported as an unset lateinit property rather than returned, so callers
     * get a non-null String or an exception.
     */
    fun getContext(): String =
        this._ebean_get_context() ?: throw UninitializedPropertyAccessException("lateinit property context has not been initialized")

    /**
     * Accepts only non-null values; the nullable path is _ebean_set_context.
     */
    fun setContext(context: String) {
        this._ebean_set_context(context)
    }

    /**
     * Same rule as getContext: a null key throws UninitializedPropertyAccessException.
     */
    fun getKey(): String =
        this._ebean_get_key() ?: throw UninitializedPropertyAccessException("lateinit property key has not been initialized")

    fun setKey(key: String) {
        this._ebean_set_key(key)
    }

    fun getBooleanValue(): Boolean? = this._ebean_get_booleanValue()

    /**
     * Nullable on purpose; passing null clears the column and is tracked like any other change.
     */
    fun setBooleanValue(booleanValue: Boolean?) {
        this._ebean_set_booleanValue(booleanValue)
    }

    fun getDecimalValue(): XBigNum? = this._ebean_get_decimalValue()

    /**
     * Same tracked write as the other value setters, here for index 5.
     */
    fun setDecimalValue(decimalValue: XBigNum?) {
        this._ebean_set_decimalValue(decimalValue)
    }

    fun getIntValue(): Int? = this._ebean_get_intValue()

    fun setIntValue(intValue: Int?) {
        this._ebean_set_intValue(intValue)
    }

    fun getLongValue(): Long? = this._ebean_get_longValue()

    fun setLongValue(longValue: Long?) {
        this._ebean_set_longValue(longValue)
    }

    fun getStringValue(): String? = this._ebean_get_stringValue()

    fun setStringValue(stringValue: String?) {
        this._ebean_set_stringValue(stringValue)
    }

    fun getLocalDate(): LocalDate? = this._ebean_get_localDate()

    fun setLocalDate(localDate: LocalDate?) {
        this._ebean_set_localDate(localDate)
    }

    fun getLocalTime(): LocalTime? = this._ebean_get_localTime()

    fun setLocalTime(localTime: LocalTime?) {
        this._ebean_set_localTime(localTime)
    }

    fun getInstantValue(): Instant? = this._ebean_get_instantValue()

    fun setInstantValue(instantValue: Instant?) {
        this._ebean_set_instantValue(instantValue)
    }

    /**
     * Throws when no container has been set or loaded instead of returning null.
     */
    fun getContainer(): GenericContainerDB =
        this._ebean_get_container() ?: throw UninitializedPropertyAccessException("lateinit property container has not been initialized")

    fun setContainer(container: GenericContainerDB) {
        this._ebean_set_container(container)
    }

    //---entity bean methods--------------------

    override fun equals(other: Any?): Boolean {
        // Identical reference short-cuts the uuid comparison and any intercept call.
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never equals a
        // GenericValueDB.
        if (javaClass != other?.javaClass) return false
        other as GenericValueDB

        // Equality rests only on uuid; two beans with the same uuid are equal even when their
        // value columns differ.
        return this._ebean_get_uuid() == other._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        // Requires a non-null uuid, which the public constructor sets; the value setters never
        // touch it, so the hash stays stable while the bean changes.
        return this._ebean_get_uuid()!!.hashCode()
    }

    /**
     * Returns the shared companion array itself, whose order defines the property indexes.
     */
    override fun _ebean_getPropertyNames(): Array<String> = _ebean_props

    /**
     * pos must be 0 to 12; the array throws for anything else.
     */
    override fun _ebean_getPropertyName(pos: Int): String { return _ebean_props[pos] }

    companion object {
        /** Raw access to the fields whose property accessors intercept. */
        private val CONTEXT_FIELD: Field = GenericValueDB::class.java.getDeclaredField("context").apply { isAccessible = true }
        /**
         * getDeclaredField finds the private backing field of the key property, and isAccessible
         * lets get and set bypass its intercepting accessors.
         */
        private val KEY_FIELD: Field = GenericValueDB::class.java.getDeclaredField("key").apply { isAccessible = true }
        /**
         * Backing field for container, used by _ebean_getni_container and _ebean_setni_container.
         */
        private val CONTAINER_FIELD: Field = GenericValueDB::class.java.getDeclaredField("container").apply { isAccessible = true }

        /**
         * Adding or reordering a name here means changing every matching number in the preGetter,
         * preSetter and setLoadedProperty calls and in the four when blocks.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf("uuid", "version", "context", "key", "booleanValue", "decimalValue", "intValue", "longValue", "stringValue", "localDate", "localTime", "instantValue", "container")
    }

    /**
     * Set by both constructors and by _ebean_intercept(); every !! in the accessors relies on it
     * being non-null.
     */
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    /**
     * Construct a read only instance.
     */
    protected constructor(mode: EntityBean?) {
        // The mode argument is not read; the bean gets a read-only intercept and no uuid, so uuid
        // stays null until a value is stored.
        this._ebean_intercept = InterceptReadOnly(this)
    }

    /**
     * Construct with EntityBeanIntercept.
     */
    constructor() {
        // The intercept must exist before the next line, because _ebean_set_uuid dereferences it
        // with !!.
        this._ebean_intercept = InterceptReadWrite(this)
        // A random id is assigned at construction, so a new bean has a uuid for equals and
        // hashCode before it is ever saved.
        this._ebean_set_uuid(Uuid.random())
    }

    /**
     * Get the EntityBeanIntercept.
     */
    override fun _ebean_getIntercept(): EntityBeanIntercept? { return this._ebean_intercept }

    /**
     * Return the EntityBeanIntercept, creating it if it does not exist yet.
     */
    override fun _ebean_intercept(): EntityBeanIntercept {
        // Creates a read-write intercept only when none exists; an existing one, read-only or not,
        // is kept.
        if (this._ebean_intercept == null) {
            this._ebean_intercept = InterceptReadWrite(this)
        }
        return this._ebean_intercept!!
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_uuid(): Uuid? {
        // The id uses preGetId instead of preGetter(0).
        this._ebean_intercept!!.preGetId()
        return this.uuid
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_uuid(newValue: Uuid?) {
        // Unlike the other setters, the first argument is false and the old value is read straight
        // from the field rather than through _ebean_get_uuid.
        this._ebean_intercept!!.preSetter(false, 0, this.uuid, newValue)
        this.uuid = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_uuid(): Uuid? { return this.uuid }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_uuid(_newValue: Uuid?) {
        // Stores the raw value and marks index 0 loaded; no preSetter call means the change is not
        // recorded.
        this.uuid = _newValue
        this._ebean_intercept!!.setLoadedProperty(0)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_version(): Long {
        this._ebean_intercept!!.preGetter(1)
        return this.version
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_version(newValue: Long) {
        // The old value is fetched through _ebean_get_version, so preGetter(1) runs before
        // preSetter; every value column setter below follows this order.
        this._ebean_intercept!!.preSetter(true, 1, this._ebean_get_version(), newValue)
        this.version = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_version(): Long { return this.version }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_version(_newValue: Long) {
        // Raw write used by _ebean_setField; nothing records the change, the property is only
        // marked loaded.
        this.version = _newValue
        this._ebean_intercept!!.setLoadedProperty(1)
    }

    // The property accessors of context, key and container intercept; their _ebean_get_ and
    // _ebean_set_ pass the interception on to them.
    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_context(): String? {
        // Example: _ebean_getFieldIntercept(2) lands here, then in the context getter, where
        // preGetter(2) runs once.
        return this.context
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_context(newValue: String?) {
        // Assigning the property runs its setter, which performs preSetter(true, 2, ...) and then
        // stores the value.
        this.context = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_context(): String? { return CONTEXT_FIELD.get(this) as String? }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_context(_newValue: String?) {
        // Reflection writes the backing field, skipping the intercepting setter; then index 2 is
        // marked loaded.
        CONTEXT_FIELD.set(this, _newValue)
        this._ebean_intercept!!.setLoadedProperty(2)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_key(): String? {
        // Reading key runs its getter and so preGetter(3).
        return this.key
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_key(newValue: String?) {
        // The key setter does the preSetter(true, 3, ...) call and the store.
        this.key = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_key(): String? { return KEY_FIELD.get(this) as String? }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_key(_newValue: String?) {
        // Raw reflective write followed by marking index 3 loaded, with no change recorded.
        KEY_FIELD.set(this, _newValue)
        this._ebean_intercept!!.setLoadedProperty(3)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_booleanValue(): Boolean? {
        // preGetter(4) runs before the field is read, so the value returned is the loaded one.
        this._ebean_intercept!!.preGetter(4)
        return this.booleanValue
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_booleanValue(newValue: Boolean?) {
        // Example: setBooleanValue(true) on a bean holding false calls preGetter(4), then
        // preSetter(true, 4, false, true), then stores true.
        this._ebean_intercept!!.preSetter(true, 4, this._ebean_get_booleanValue(), newValue)
        this.booleanValue = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_booleanValue(): Boolean? { return this.booleanValue }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_booleanValue(_newValue: Boolean?) {
        // Raw write used when Ebean fills the bean; only index 4 is marked loaded.
        this.booleanValue = _newValue
        this._ebean_intercept!!.setLoadedProperty(4)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_decimalValue(): XBigNum? {
        // Index 5 matches decimalValue's place in _ebean_props.
        this._ebean_intercept!!.preGetter(5)
        return this.decimalValue
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_decimalValue(newValue: XBigNum?) {
        // The old XBigNum is fetched through the intercepting getter before preSetter compares it
        // with newValue.
        this._ebean_intercept!!.preSetter(true, 5, this._ebean_get_decimalValue(), newValue)
        this.decimalValue = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_decimalValue(): XBigNum? { return this.decimalValue }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_decimalValue(_newValue: XBigNum?) {
        // Stores without preSetter, then marks index 5 loaded.
        this.decimalValue = _newValue
        this._ebean_intercept!!.setLoadedProperty(5)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_intValue(): Int? {
        // Index 6 for intValue.
        this._ebean_intercept!!.preGetter(6)
        return this.intValue
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_intValue(newValue: Int?) {
        // A null newValue is allowed; for example 7 to null passes preSetter(true, 6, 7, null)
        // before the field is cleared.
        this._ebean_intercept!!.preSetter(true, 6, this._ebean_get_intValue(), newValue)
        this.intValue = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_intValue(): Int? { return this.intValue }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_intValue(_newValue: Int?) {
        // Raw write for index 6, marked loaded only.
        this.intValue = _newValue
        this._ebean_intercept!!.setLoadedProperty(6)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_longValue(): Long? {
        // Index 7 for longValue.
        this._ebean_intercept!!.preGetter(7)
        return this.longValue
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_longValue(newValue: Long?) {
        // Old value first through preGetter(7), then preSetter, then the store.
        this._ebean_intercept!!.preSetter(true, 7, this._ebean_get_longValue(), newValue)
        this.longValue = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_longValue(): Long? { return this.longValue }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_longValue(_newValue: Long?) {
        // Raw write for index 7.
        this.longValue = _newValue
        this._ebean_intercept!!.setLoadedProperty(7)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_stringValue(): String? {
        // Index 8 for stringValue.
        this._ebean_intercept!!.preGetter(8)
        return this.stringValue
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_stringValue(newValue: String?) {
        // Same tracked order as the other value setters, at index 8.
        this._ebean_intercept!!.preSetter(true, 8, this._ebean_get_stringValue(), newValue)
        this.stringValue = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_stringValue(): String? { return this.stringValue }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_stringValue(_newValue: String?) {
        // Raw write for index 8.
        this.stringValue = _newValue
        this._ebean_intercept!!.setLoadedProperty(8)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_localDate(): LocalDate? {
        // Index 9 for localDate.
        this._ebean_intercept!!.preGetter(9)
        return this.localDate
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_localDate(newValue: LocalDate?) {
        // Tracked write at index 9; the old date is fetched through the getter first.
        this._ebean_intercept!!.preSetter(true, 9, this._ebean_get_localDate(), newValue)
        this.localDate = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_localDate(): LocalDate? { return this.localDate }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_localDate(_newValue: LocalDate?) {
        // Raw write for index 9.
        this.localDate = _newValue
        this._ebean_intercept!!.setLoadedProperty(9)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_localTime(): LocalTime? {
        // Index 10 for localTime.
        this._ebean_intercept!!.preGetter(10)
        return this.localTime
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_localTime(newValue: LocalTime?) {
        // Tracked write at index 10.
        this._ebean_intercept!!.preSetter(true, 10, this._ebean_get_localTime(), newValue)
        this.localTime = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_localTime(): LocalTime? { return this.localTime }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_localTime(_newValue: LocalTime?) {
        // Raw write for index 10.
        this.localTime = _newValue
        this._ebean_intercept!!.setLoadedProperty(10)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_instantValue(): Instant? {
        // Index 11 for instantValue.
        this._ebean_intercept!!.preGetter(11)
        return this.instantValue
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_instantValue(newValue: Instant?) {
        // Tracked write at index 11.
        this._ebean_intercept!!.preSetter(true, 11, this._ebean_get_instantValue(), newValue)
        this.instantValue = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_instantValue(): Instant? { return this.instantValue }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_instantValue(_newValue: Instant?) {
        // Raw write for index 11, the last value column.
        this.instantValue = _newValue
        this._ebean_intercept!!.setLoadedProperty(11)
    }

    /**
     * Intercept pre-getter method
     */
    protected fun _ebean_get_container(): GenericContainerDB? {
        // Reading container runs its getter and so preGetter(12).
        return this.container
    }

    /**
     * Intercept pre-setter method
     */
    protected fun _ebean_set_container(newValue: GenericContainerDB?) {
        // The container setter performs preSetter(true, 12, ...) and the store.
        this.container = newValue
    }

    /**
     * Intercept pre-getter (no invoke) method
     */
    protected fun _ebean_getni_container(): GenericContainerDB? { return CONTAINER_FIELD.get(this) as GenericContainerDB? }

    /**
     * Intercept pre-setter (no invoke) method
     */
    protected fun _ebean_setni_container(_newValue: GenericContainerDB?) {
        // Reflective raw write followed by marking index 12 loaded.
        CONTAINER_FIELD.set(this, _newValue)
        this._ebean_intercept!!.setLoadedProperty(12)
    }

    /**
     * Internal getter method.
     *
     * {@inheritDoc}
     */
    override fun _ebean_getField(index: Int): Any? {
        // Raw reads with no interception; context, key and container use the reflective getni
        // readers because reading those properties would call preGetter.
        return when (index) {
            0 -> this.uuid
            // version is returned boxed as a Long.
            1 -> this.version
            2 -> this._ebean_getni_context()
            3 -> this._ebean_getni_key()
            4 -> this.booleanValue
            5 -> this.decimalValue
            6 -> this.intValue
            7 -> this.longValue
            8 -> this.stringValue
            9 -> this.localDate
            10 -> this.localTime
            11 -> this.instantValue
            // Any index outside 0 to 12 falls to the else branch and throws RuntimeException.
            12 -> this._ebean_getni_container()
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * Internal intercept-getter method.
     *
     * {@inheritDoc}
     */
    override fun _ebean_getFieldIntercept(index: Int): Any? {
        // Same index map as _ebean_getField, but each read goes through interception, so an
        // unloaded property is loaded first.
        return when (index) {
            0 -> this._ebean_get_uuid()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_context()
            3 -> this._ebean_get_key()
            4 -> this._ebean_get_booleanValue()
            5 -> this._ebean_get_decimalValue()
            6 -> this._ebean_get_intValue()
            7 -> this._ebean_get_longValue()
            8 -> this._ebean_get_stringValue()
            9 -> this._ebean_get_localDate()
            10 -> this._ebean_get_localTime()
            11 -> this._ebean_get_instantValue()
            12 -> this._ebean_get_container()
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * Internal setter method.
     *
     * {@inheritDoc}
     */
    override fun _ebean_setField(index: Int, o: Any?) {
        // Raw write path: each branch stores the value and marks the property loaded without
        // recording a change.
        return when (index) {
            0 -> this._ebean_setni_uuid(o as Uuid?)
            // version is not nullable, so a null o makes this cast throw.
            1 -> this._ebean_setni_version(o as Long)
            2 -> this._ebean_setni_context(o as String?)
            3 -> this._ebean_setni_key(o as String?)
            4 -> this._ebean_setni_booleanValue(o as Boolean?)
            5 -> this._ebean_setni_decimalValue(o as XBigNum?)
            6 -> this._ebean_setni_intValue(o as Int?)
            7 -> this._ebean_setni_longValue(o as Long?)
            8 -> this._ebean_setni_stringValue(o as String?)
            9 -> this._ebean_setni_localDate(o as LocalDate?)
            10 -> this._ebean_setni_localTime(o as LocalTime?)
            11 -> this._ebean_setni_instantValue(o as Instant?)
            12 -> this._ebean_setni_container(o as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * Internal intercept-setter method.
     *
     * {@inheritDoc}
     */
    override fun _ebean_setFieldIntercept(index: Int, o: Any?) {
        // Tracked write path: each branch goes through an _ebean_set_ method, so the old value is
        // fetched and the change reaches preSetter.
        return when (index) {
            0 -> this._ebean_set_uuid(o as Uuid?)
            // Same non-null requirement on o as in _ebean_setField.
            1 -> this._ebean_set_version(o as Long)
            2 -> this._ebean_set_context(o as String?)
            3 -> this._ebean_set_key(o as String?)
            4 -> this._ebean_set_booleanValue(o as Boolean?)
            5 -> this._ebean_set_decimalValue(o as XBigNum?)
            6 -> this._ebean_set_intValue(o as Int?)
            7 -> this._ebean_set_longValue(o as Long?)
            8 -> this._ebean_set_stringValue(o as String?)
            9 -> this._ebean_set_localDate(o as LocalDate?)
            10 -> this._ebean_set_localTime(o as LocalTime?)
            11 -> this._ebean_set_instantValue(o as Instant?)
            12 -> this._ebean_set_container(o as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $index")
        }
    }

    /**
     * This bean has no embedded beans to mark as loaded.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    /**
     * This bean has no embedded beans, so none can be new or dirty.
     */
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean { return Boolean.Companion.equals(false) }

    /**
     * Create a new instance.
     */
    override fun _ebean_newInstance(): Any { return GenericValueDB()}

    /**
     * Create a read only instance.
     */
    override fun _ebean_newInstanceReadOnly(): Any { return GenericValueDB(null) }

    /**
     * Build the string form of this bean with a ToStringBuilder.
     */
    override fun toString(): String {
        // A fresh builder per call; the property listing itself lives in toString(sb).
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Add this bean's properties to the given ToStringBuilder.
     */
    override fun toString(sb: ToStringBuilder) {
        // Fields are read raw here, so printing a bean never triggers a lazy load or records a
        // change.
        sb.start(this)
        sb.add("uuid", this.uuid)
        // Reads the backing field by reflection, avoiding the intercepting context getter.
        sb.add("context", this._ebean_getni_context())
        sb.add("key", this._ebean_getni_key())
        sb.add("booleanValue", this.booleanValue)
        sb.add("decimalValue", this.decimalValue)
        sb.add("intValue", this.intValue)
        sb.add("longValue", this.longValue)
        sb.add("stringValue", this.stringValue)
        sb.add("localDate", this.localDate)
        sb.add("localTime", this.localTime)
        sb.add("instantValue", this.instantValue)
        // version is listed after the value columns, not in index order.
        sb.add("version", this.version)
        // The container is read reflectively, so printing does not call preGetter(12).
        sb.add("container", this._ebean_getni_container())
        sb.end()
    }
}
