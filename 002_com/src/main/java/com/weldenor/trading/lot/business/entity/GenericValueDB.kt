/*
 * Maps one row of table generic_value: a value stored under a context and key, with typed nullable
 * slots, linked to a GenericContainerDB through container_id. Its twelve persistent properties
 * each have an index from 0 to 11, in the same order as _ebean_props. Public getters and setters
 * go through the _ebean_get_/_ebean_set_ methods, which notify the intercept before the field is
 * touched; the _ebean_getni_/_ebean_setni_ methods skip that notice, and setni also marks the
 * property loaded. The intercept must exist before any accessor runs, so both constructors create
 * it first. equals and hashCode rest on id alone.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

import io.ebean.bean.EntityBean
import io.ebean.bean.ToStringBuilder

import kotlin.jvm.Transient
import kotlin.random.Random
import kotlin.time.Instant

import kotlinx.datetime.LocalDate

@jakarta.persistence.Entity
@jakarta.persistence.Table(name = "generic_value") class GenericValueDB : EntityBean {
    /**
     * Property index 0; the public constructor fills it with a random Long, and equality and
     * hashing depend only on it.
     */
    @jakarta.persistence.Id
    private var id: Long = 0

    /**
     * Version for optimistic locking
     */
    @jakarta.persistence.Version
    private var version: Long = 0

    /**
     * Public as a plain field, so assigning context directly skips the intercept; setContext goes
     * through it.
     */
    @JvmField
    var context: String? = null

    @JvmField
    var key: String? = null

    /**
     * The value slots below are all nullable; nothing here enforces that only one of them is
     * filled.
     */
    @jakarta.persistence.Column(name = "boolean_value")
    private var booleanValue: Boolean? = null

    @jakarta.persistence.Column(name = "decimal_value")
    private var decimalValue: XBigNum? = null

    @jakarta.persistence.Column(name = "int_value")
    private var intValue: Int? = null

    @jakarta.persistence.Column(name = "long_value")
    private var longValue: Long? = null

    @jakarta.persistence.Column(name = "string_value")
    private var stringValue: String? = null

    @jakarta.persistence.Column(name = "local_date")
    private var localDate: LocalDate? = null

    @jakarta.persistence.Column(name = "instant_value")
    private var instantValue: Instant? = null

    /**
     * Property index 11, stored as container_id; many values may point to one container.
     */
    @jakarta.persistence.ManyToOne
    @jakarta.persistence.JoinColumn(name = "container_id")
    @JvmField
    var container: GenericContainerDB? = null

    /**
     * Reads through preGetId rather than preGetter, unlike every other property.
     */
    fun getId(): Long {
        return _ebean_get_id()
    }

    fun setId(value: Long) {
        _ebean_set_id(value)
    }

    fun getVersion(): Long {
        return _ebean_get_version()
    }

    fun setVersion(value: Long) {
        _ebean_set_version(value)
    }

    // Required value: reading it before it was set fails like a lateinit property
    fun getContext(): String {
        return _ebean_get_context()
            ?: throw UninitializedPropertyAccessException("lateinit property context has not been initialized")
    }

    fun setContext(value: String) {
        _ebean_set_context(value)
    }

    /**
     * Same rule as getContext: a null key throws instead of returning null.
     */
    fun getKey(): String {
        return _ebean_get_key()
            ?: throw UninitializedPropertyAccessException("lateinit property key has not been initialized")
    }

    fun setKey(value: String) {
        _ebean_set_key(value)
    }

    /**
     * The typed value getters return null when that slot was never set, with no exception.
     */
    fun getBooleanValue(): Boolean? {
        return _ebean_get_booleanValue()
    }

    fun setBooleanValue(value: Boolean?) {
        _ebean_set_booleanValue(value)
    }

    fun getDecimalValue(): XBigNum? {
        return _ebean_get_decimalValue()
    }

    fun setDecimalValue(value: XBigNum?) {
        _ebean_set_decimalValue(value)
    }

    fun getIntValue(): Int? {
        return _ebean_get_intValue()
    }

    fun setIntValue(value: Int?) {
        _ebean_set_intValue(value)
    }

    fun getLongValue(): Long? {
        return _ebean_get_longValue()
    }

    fun setLongValue(value: Long?) {
        _ebean_set_longValue(value)
    }

    fun getStringValue(): String? {
        return _ebean_get_stringValue()
    }

    fun setStringValue(value: String?) {
        _ebean_set_stringValue(value)
    }

    fun getLocalDate(): LocalDate? {
        return _ebean_get_localDate()
    }

    fun setLocalDate(value: LocalDate?) {
        _ebean_set_localDate(value)
    }

    fun getInstantValue(): Instant? {
        return _ebean_get_instantValue()
    }

    fun setInstantValue(value: Instant?) {
        _ebean_set_instantValue(value)
    }

    /**
     * Like getContext, a missing container throws UninitializedPropertyAccessException.
     */
    fun getContainer(): GenericContainerDB {
        return _ebean_get_container()
            ?: throw UninitializedPropertyAccessException("lateinit property container has not been initialized")
    }

    fun setContainer(value: GenericContainerDB) {
        _ebean_set_container(value)
    }

    /**
     * Two beans are equal when they are the same class and hold the same id, whatever their other
     * fields hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact runtime classes, so a subclass instance never equals a GenericValueDB,
        // and null yields false.
        if (this::class != other?.let { it::class }) return false
        other as GenericValueDB
        return this._ebean_get_id() == other._ebean_get_id()
    }

    /**
     * Consistent with equals because both use only id; changing the id of a bean already inside a
     * hash set would strand it in the wrong bucket.
     */
    public override fun hashCode(): Int {
        return this._ebean_get_id().hashCode()
    }

    public override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    /**
     * Index into the names array: position 5 gives "decimalValue", matching case 5 of
     * _ebean_getField; an index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
     */
    public override fun _ebean_getPropertyName(pos: Int): String? {
        return _ebean_props.get(pos)
    }

    public override fun _ebean_getIntercept(): io.ebean.bean.EntityBeanIntercept {
        return _ebean_intercept
    }

    /**
     * Creates a read-write intercept only if none is set yet; both constructors assign one, so the
     * check normally finds it already present.
     */
    public override fun _ebean_intercept(): io.ebean.bean.EntityBeanIntercept {
        if (!::_ebean_intercept.isInitialized) {
            _ebean_intercept = io.ebean.bean.InterceptReadWrite(this)
        }
        return _ebean_intercept
    }

    protected fun _ebean_get_id(): Long {
        _ebean_intercept.preGetId()
        return id
    }

    protected fun _ebean_set_id(value: Long) {
        // Passes the raw field as the old value and false as the first flag, where every other
        // setter passes true and reads the old value through its getter.
        _ebean_intercept.preSetter(false, 0, id, value)
        id = value
    }

    /**
     * Reads or writes without telling the intercept; setni then flags the index as loaded, which
     * suits filling a bean from stored data.
     */
    protected fun _ebean_getni_id(): Long {
        return id
    }

    protected fun _ebean_setni_id(value: Long) {
        this.id = value
        _ebean_intercept.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): Long {
        _ebean_intercept.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(value: Long) {
        // Reading the old value through the intercepted getter means preGetter(1) runs before
        // preSetter(1).
        _ebean_intercept.preSetter(true, 1, _ebean_get_version(), value)
        version = value
    }

    protected fun _ebean_getni_version(): Long {
        return version
    }

    protected fun _ebean_setni_version(value: Long) {
        this.version = value
        _ebean_intercept.setLoadedProperty(1)
    }

    protected fun _ebean_get_context(): String? {
        _ebean_intercept.preGetter(2)
        return context
    }

    protected fun _ebean_set_context(value: String?) {
        // The intercept receives the old and new context before the field changes; the same
        // pattern repeats for indexes 3 to 11.
        _ebean_intercept.preSetter(true, 2, _ebean_get_context(), value)
        context = value
    }

    protected fun _ebean_getni_context(): String? {
        return context
    }

    protected fun _ebean_setni_context(value: String?) {
        this.context = value
        _ebean_intercept.setLoadedProperty(2)
    }

    protected fun _ebean_get_key(): String? {
        _ebean_intercept.preGetter(3)
        return key
    }

    protected fun _ebean_set_key(value: String?) {
        _ebean_intercept.preSetter(true, 3, _ebean_get_key(), value)
        key = value
    }

    protected fun _ebean_getni_key(): String? {
        return key
    }

    protected fun _ebean_setni_key(value: String?) {
        this.key = value
        _ebean_intercept.setLoadedProperty(3)
    }

    protected fun _ebean_get_booleanValue(): Boolean? {
        _ebean_intercept.preGetter(4)
        return booleanValue
    }

    protected fun _ebean_set_booleanValue(value: Boolean?) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_booleanValue(), value)
        booleanValue = value
    }

    protected fun _ebean_getni_booleanValue(): Boolean? {
        return booleanValue
    }

    protected fun _ebean_setni_booleanValue(value: Boolean?) {
        this.booleanValue = value
        _ebean_intercept.setLoadedProperty(4)
    }

    protected fun _ebean_get_decimalValue(): XBigNum? {
        _ebean_intercept.preGetter(5)
        return decimalValue
    }

    protected fun _ebean_set_decimalValue(value: XBigNum?) {
        _ebean_intercept.preSetter(true, 5, _ebean_get_decimalValue(), value)
        decimalValue = value
    }

    protected fun _ebean_getni_decimalValue(): XBigNum? {
        return decimalValue
    }

    protected fun _ebean_setni_decimalValue(value: XBigNum?) {
        this.decimalValue = value
        _ebean_intercept.setLoadedProperty(5)
    }

    protected fun _ebean_get_intValue(): Int? {
        _ebean_intercept.preGetter(6)
        return intValue
    }

    protected fun _ebean_set_intValue(value: Int?) {
        _ebean_intercept.preSetter(true, 6, _ebean_get_intValue(), value)
        intValue = value
    }

    protected fun _ebean_getni_intValue(): Int? {
        return intValue
    }

    protected fun _ebean_setni_intValue(value: Int?) {
        this.intValue = value
        _ebean_intercept.setLoadedProperty(6)
    }

    protected fun _ebean_get_longValue(): Long? {
        _ebean_intercept.preGetter(7)
        return longValue
    }

    protected fun _ebean_set_longValue(value: Long?) {
        _ebean_intercept.preSetter(true, 7, _ebean_get_longValue(), value)
        longValue = value
    }

    protected fun _ebean_getni_longValue(): Long? {
        return longValue
    }

    protected fun _ebean_setni_longValue(value: Long?) {
        this.longValue = value
        _ebean_intercept.setLoadedProperty(7)
    }

    protected fun _ebean_get_stringValue(): String? {
        _ebean_intercept.preGetter(8)
        return stringValue
    }

    protected fun _ebean_set_stringValue(value: String?) {
        _ebean_intercept.preSetter(true, 8, _ebean_get_stringValue(), value)
        stringValue = value
    }

    protected fun _ebean_getni_stringValue(): String? {
        return stringValue
    }

    protected fun _ebean_setni_stringValue(value: String?) {
        this.stringValue = value
        _ebean_intercept.setLoadedProperty(8)
    }

    protected fun _ebean_get_localDate(): LocalDate? {
        _ebean_intercept.preGetter(9)
        return localDate
    }

    protected fun _ebean_set_localDate(value: LocalDate?) {
        _ebean_intercept.preSetter(true, 9, _ebean_get_localDate(), value)
        localDate = value
    }

    protected fun _ebean_getni_localDate(): LocalDate? {
        return localDate
    }

    protected fun _ebean_setni_localDate(value: LocalDate?) {
        this.localDate = value
        _ebean_intercept.setLoadedProperty(9)
    }

    protected fun _ebean_get_instantValue(): Instant? {
        _ebean_intercept.preGetter(10)
        return instantValue
    }

    protected fun _ebean_set_instantValue(value: Instant?) {
        _ebean_intercept.preSetter(true, 10, _ebean_get_instantValue(), value)
        instantValue = value
    }

    protected fun _ebean_getni_instantValue(): Instant? {
        return instantValue
    }

    protected fun _ebean_setni_instantValue(value: Instant?) {
        this.instantValue = value
        _ebean_intercept.setLoadedProperty(10)
    }

    protected fun _ebean_get_container(): GenericContainerDB? {
        _ebean_intercept.preGetter(11)
        return container
    }

    protected fun _ebean_set_container(value: GenericContainerDB?) {
        _ebean_intercept.preSetter(true, 11, _ebean_get_container(), value)
        container = value
    }

    protected fun _ebean_getni_container(): GenericContainerDB? {
        return container
    }

    protected fun _ebean_setni_container(value: GenericContainerDB?) {
        this.container = value
        _ebean_intercept.setLoadedProperty(11)
    }

    /**
     * Set by both constructors before any other code runs; the getters and setters dereference it
     * without a check.
     */
    protected lateinit var _ebean_intercept: io.ebean.bean.EntityBeanIntercept

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    /**
     * Returns the raw field for an index without notifying the intercept; for example nr 7 gives
     * longValue, and 12 or more throws RuntimeException.
     */
    override fun _ebean_getField(nr: Int): Any? {
        when (nr) {
            0 -> return id
            1 -> return version
            2 -> return context
            3 -> return key
            4 -> return booleanValue
            5 -> return decimalValue
            6 -> return intValue
            7 -> return longValue
            8 -> return stringValue
            9 -> return localDate
            10 -> return instantValue
            11 -> return container
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Same index map as _ebean_getField, but each read goes through the intercepted getter.
     */
    override fun _ebean_getFieldIntercept(nr: Int): Any? {
        when (nr) {
            0 -> return _ebean_get_id()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_context()
            3 -> return _ebean_get_key()
            4 -> return _ebean_get_booleanValue()
            5 -> return _ebean_get_decimalValue()
            6 -> return _ebean_get_intValue()
            7 -> return _ebean_get_longValue()
            8 -> return _ebean_get_stringValue()
            9 -> return _ebean_get_localDate()
            10 -> return _ebean_get_instantValue()
            11 -> return _ebean_get_container()
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Casts the value to the property type and stores it through setni, marking it loaded; a wrong
     * type throws ClassCastException.
     */
    override fun _ebean_setField(nr: Int, value: Any?) {
        when (nr) {
            // id and version take non-null Long, so a null value here throws NullPointerException.
            0 -> _ebean_setni_id(value as Long)
            1 -> _ebean_setni_version(value as Long)
            2 -> _ebean_setni_context(value as String?)
            3 -> _ebean_setni_key(value as String?)
            4 -> _ebean_setni_booleanValue(value as Boolean?)
            5 -> _ebean_setni_decimalValue(value as XBigNum?)
            6 -> _ebean_setni_intValue(value as Int?)
            7 -> _ebean_setni_longValue(value as Long?)
            8 -> _ebean_setni_stringValue(value as String?)
            9 -> _ebean_setni_localDate(value as LocalDate?)
            10 -> _ebean_setni_instantValue(value as Instant?)
            11 -> _ebean_setni_container(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * Same index map as _ebean_setField, but routed through the intercepted setters, so the change
     * is reported.
     */
    override fun _ebean_setFieldIntercept(nr: Int, value: Any?) {
        when (nr) {
            0 -> _ebean_set_id(value as Long)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_context(value as String?)
            3 -> _ebean_set_key(value as String?)
            4 -> _ebean_set_booleanValue(value as Boolean?)
            5 -> _ebean_set_decimalValue(value as XBigNum?)
            6 -> _ebean_set_intValue(value as Int?)
            7 -> _ebean_set_longValue(value as Long?)
            8 -> _ebean_set_stringValue(value as String?)
            9 -> _ebean_set_localDate(value as LocalDate?)
            10 -> _ebean_set_instantValue(value as Instant?)
            11 -> _ebean_set_container(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $nr")
        }
    }

    /**
     * No property of this bean is embedded, so there is nothing to mark here.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    /**
     * With no embedded properties there is never embedded state that is new or dirty.
     */
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * Builds a read-write bean: the intercept comes first because the setter that follows calls
     * into it.
     */
    constructor() {
        _ebean_intercept = io.ebean.bean.InterceptReadWrite(this)
        // The id is any random Long, negative or zero included, set through the intercepted setter
        // before the bean is saved.
        _ebean_set_id(Random.nextLong())
    }

    /**
     * Gives the persistence layer a fresh writable instance with its own random id.
     */
    override fun _ebean_newInstance(): Any? {
        return GenericValueDB()
    }

    // Read-only bean; the argument only selects this constructor
    protected constructor(ignore: EntityBean?) {
        // A read-only intercept is installed and id stays 0 until data is loaded by index.
        _ebean_intercept = io.ebean.bean.InterceptReadOnly(this)
    }

    /**
     * The cast to EntityBean? picks the protected read-only constructor over the public one.
     */
    override fun _ebean_newInstanceReadOnly(): Any? {
        return GenericValueDB(null as EntityBean?)
    }

    /**
     * Delegates to the ToStringBuilder overload so nested beans can share one builder.
     */
    override fun toString(): String {
        val sb = ToStringBuilder()
        toString(sb)
        return sb.toString()
    }

    /**
     * Reads fields directly with no intercept calls, so printing a bean does not go through the
     * getters.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", id)
        sb.add("context", context)
        sb.add("key", key)
        sb.add("booleanValue", booleanValue)
        sb.add("decimalValue", decimalValue)
        sb.add("intValue", intValue)
        sb.add("longValue", longValue)
        sb.add("stringValue", stringValue)
        sb.add("localDate", localDate)
        sb.add("instantValue", instantValue)
        // version is printed after instantValue, an order unlike its property index 1.
        sb.add("version", version)
        sb.add("container", container)
        sb.end()
    }

    /**
     * The array order defines the property indexes used by every index-based method above;
     * reordering it breaks that mapping.
     */
    companion object {
        @JvmField
        var _ebean_props: Array<String> = arrayOf("id", "version", "context", "key", "booleanValue", "decimalValue", "intValue", "longValue", "stringValue", "localDate", "instantValue", "container")
    }
}
