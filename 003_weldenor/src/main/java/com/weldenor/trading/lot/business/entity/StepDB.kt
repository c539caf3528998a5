/*
 * Maps one row of the step table to an Ebean entity with six persistent properties, each addressed
 * by an index from 0 to 5 that follows its position in _ebean_props. The public getters and
 * setters go through the _ebean_get_ and _ebean_set_ methods, which call the EntityBeanIntercept
 * before they read or write the backing field. The _ebean_getni_ and _ebean_setni_ variants, along
 * with _ebean_getField and _ebean_setField, touch the field without being intercepted; the setni
 * setters only mark the property as loaded. Every constructor must assign the intercept before any
 * intercepted accessor runs. Each step points to one TradeDB through trade_id and lists its
 * ExecutionDB rows through their step property.
 */
package com.weldenor.trading.lot.business.entity

import jakarta.persistence.Entity
import jakarta.persistence.Table
import kotlin.uuid.Uuid

@Entity
@Table(name = "step")
class StepDB
: io.ebean.bean.EntityBean {

    // Property index 0 and the identity used by equals and hashCode, so changing it on an instance
    // already held in a hash-based collection changes its hash code.
    @jakarta.persistence.Id
    @io.ebean.annotation.NotNull
    private var uuid: kotlin.uuid.Uuid = Uuid.random()

    // Property index 1, the JPA optimistic lock counter.
    @jakarta.persistence.Version
    private var version: Long = 0L

    // Property index 2; the field holds null until it is set, and getName turns that null into an
    // exception.
    @io.ebean.annotation.NotNull
    private var name: kotlin.String? = null

    private var description: kotlin.String? = null

    @jakarta.persistence.ManyToOne @jakarta.persistence.JoinColumn(name = "trade_id")
    private var trade: com.weldenor.trading.lot.business.entity.TradeDB? = null

    // Property index 5; the field stays null until the first intercepted read replaces it with an
    // empty BeanList.
    @jakarta.persistence.OneToMany(mappedBy = "step")
    private var executions: kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>? = null

    // Assigned in each constructor: a read-write intercept for normal instances and a read-only
    // one for instances built through _ebean_newInstanceReadOnly.
    protected var _ebean_intercept: io.ebean.bean.EntityBeanIntercept

    @Transient
    protected var _ebean_identity: kotlin.Any? = null


    /**
     * Constructor
     */
    constructor() {
        // The intercept has to exist first, because the uuid setter on the next line calls
        // preSetter on it. The setter then replaces the random uuid from the field initialiser
        // with a new random value and reports the change.
        _ebean_intercept = io.ebean.bean.InterceptReadWrite(this)
        _ebean_set_uuid(Uuid.random())
    }


    fun getUuid(): kotlin.uuid.Uuid = _ebean_get_uuid()
    fun setUuid(value: kotlin.uuid.Uuid) = _ebean_set_uuid(value)


    fun getVersion(): Long = _ebean_get_version()
    fun setVersion(value: Long) = _ebean_set_version(value)


    // For a fresh StepDB() on which setName was never called, the stored name is null, so this
    // throws instead of returning null.
    fun getName(): kotlin.String = _ebean_get_name() ?: throw UninitializedPropertyAccessException("lateinit property name has not been initialized")
    fun setName(value: kotlin.String) = _ebean_set_name(value)


    fun getDescription(): kotlin.String? = _ebean_get_description()
    fun setDescription(value: kotlin.String?) = _ebean_set_description(value)


    // Same rule as getName: throws while no trade has been set or loaded.
    fun getTrade(): com.weldenor.trading.lot.business.entity.TradeDB = _ebean_get_trade() ?: throw UninitializedPropertyAccessException("lateinit property trade has not been initialized")
    fun setTrade(value: com.weldenor.trading.lot.business.entity.TradeDB) = _ebean_set_trade(value)


    // Never returns null, because the intercepted getter creates an empty list on first access.
    fun getExecutions(): kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB> = _ebean_get_executions()
    fun setExecutions(value: kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>) = _ebean_set_executions(value)

    // equals and hashCode compare on the uuid
    override fun equals(other: kotlin.Any?): Boolean {
        if (this === other) return true
        // The exact class must match, so an instance of a subclass is never equal to a StepDB even
        // when both share a uuid.
        if (javaClass != other?.javaClass) return false
        other as StepDB
        return _ebean_get_uuid() == other._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        // Uses the same uuid that equals compares, so equal objects always share a hash code.
        return _ebean_get_uuid().hashCode()
    }

    override fun toString(): String = io.ebean.bean.ToStringBuilder().let { sb -> this.toString(sb); sb.toString() }

    // Reads the backing fields directly rather than through the intercepted getters, so unloaded
    // properties print as their raw values and no interception takes place.
    override fun toString(sb: io.ebean.bean.ToStringBuilder) = sb.apply { start(this@StepDB)
            add("uuid", uuid)
            add("name", name)
            add("description", description)
            add("version", version)
            add("trade", trade)
            add("executions", executions)
        }.end()

    companion object {
        // Enhanced with PropertyNames
        @JvmField
        var _ebean_props: kotlin.Array<kotlin.String> = arrayOf("uuid", "version", "name", "description", "trade", "executions")
    }

    override fun _ebean_getPropertyNames(): kotlin.Array<kotlin.String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(pos: kotlin.Int): kotlin.String {
        // For example, pos 2 yields "name". Any pos outside 0 to 5 fails with an array index
        // exception.
        return _ebean_props[pos]
    }

    /* Intercept getters return the intercept field */

    override fun _ebean_getIntercept(): io.ebean.bean.EntityBeanIntercept = _ebean_intercept

    override fun _ebean_intercept(): io.ebean.bean.EntityBeanIntercept {
        if (_ebean_intercept == null) _ebean_intercept = io.ebean.bean.InterceptReadWrite(this)
        return _ebean_intercept
    }

    override fun _ebean_newInstance(): kotlin.Any {
        return StepDB()
    }

    override fun _ebean_newInstanceReadOnly(): kotlin.Any {
        // The null argument selects the protected constructor, which installs an InterceptReadOnly
        // instead of a read-write intercept.
        return StepDB(null)
    }

    /* constructor for read only beans */
    protected constructor(x: io.ebean.bean.EntityBean?) {
        // No uuid setter call is made here, so uuid keeps the random value from its field
        // initialiser until it is overwritten through setni.
        _ebean_intercept = io.ebean.bean.InterceptReadOnly(this)
    }

    // No property of this class is embedded, so both embedded hooks do nothing.
    override fun _ebean_setEmbeddedLoaded() {}

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean = false

    protected fun _ebean_get_uuid(): kotlin.uuid.Uuid {
        // The id uses preGetId, whereas the other intercepted getters call preGetter with their
        // property index.
        _ebean_intercept.preGetId()
        return uuid
    }

    protected fun _ebean_set_uuid(value: kotlin.uuid.Uuid) {
        // Unlike the other scalar setters, this one passes false as the first argument and the raw
        // field as the old value.
        _ebean_intercept.preSetter(false, 0, uuid, value)
        uuid = value
    }

    protected fun _ebean_getni_uuid(): kotlin.uuid.Uuid {
        return uuid
    }

    protected fun _ebean_setni_uuid(value: kotlin.uuid.Uuid) {
        // The value is stored without any change being reported, then property 0 is marked as
        // loaded; the other setni setters follow the same pattern.
        uuid = value
        _ebean_intercept.setLoadedProperty(0)
    }

    protected fun _ebean_get_version(): kotlin.Long {
        _ebean_intercept.preGetter(1)
        return version
    }

    protected fun _ebean_set_version(value: kotlin.Long) {
        // The old value is read through the intercepted getter, so preGetter(1) runs before the
        // change is recorded. The uuid setter instead reads uuid directly.
        _ebean_intercept.preSetter(true, 1, _ebean_get_version(), value)
        version = value
    }

    protected fun _ebean_getni_version(): kotlin.Long {
        return version
    }

    protected fun _ebean_setni_version(value: kotlin.Long) {
        version = value
        _ebean_intercept.setLoadedProperty(1)
    }

    protected fun _ebean_get_name(): kotlin.String? {
        _ebean_intercept.preGetter(2)
        return name
    }

    protected fun _ebean_set_name(value: kotlin.String?) {
        _ebean_intercept.preSetter(true, 2, _ebean_get_name(), value)
        name = value
    }

    protected fun _ebean_getni_name(): kotlin.String? {
        return name
    }

    protected fun _ebean_setni_name(value: kotlin.String?) {
        name = value
        _ebean_intercept.setLoadedProperty(2)
    }

    protected fun _ebean_get_description(): kotlin.String? {
        _ebean_intercept.preGetter(3)
        return description
    }

    protected fun _ebean_set_description(value: kotlin.String?) {
        _ebean_intercept.preSetter(true, 3, _ebean_get_description(), value)
        description = value
    }

    protected fun _ebean_getni_description(): kotlin.String? {
        return description
    }

    protected fun _ebean_setni_description(value: kotlin.String?) {
        description = value
        _ebean_intercept.setLoadedProperty(3)
    }

    protected fun _ebean_get_trade(): com.weldenor.trading.lot.business.entity.TradeDB? {
        _ebean_intercept.preGetter(4)
        return trade
    }

    protected fun _ebean_set_trade(value: com.weldenor.trading.lot.business.entity.TradeDB?) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_trade(), value)
        trade = value
    }

    protected fun _ebean_getni_trade(): com.weldenor.trading.lot.business.entity.TradeDB? {
        return trade
    }

    protected fun _ebean_setni_trade(value: com.weldenor.trading.lot.business.entity.TradeDB?) {
        trade = value
        _ebean_intercept.setLoadedProperty(4)
    }

    protected fun _ebean_get_executions(): kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB> {
        _ebean_intercept.preGetter(5)
        // When the field is null on first access, an empty BeanList takes its place and
        // initialisedMany(5) records that, so the !! below cannot fail.
        if (executions == null)  {
            executions = io.ebean.common.BeanList<ExecutionDB>()
            _ebean_intercept.initialisedMany(5)
        }
        return executions!!
    }

    protected fun _ebean_set_executions(value: kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>?) {
        // The old value comes from the raw field, so setting the list never creates the empty
        // BeanList that the getter would.
        _ebean_intercept.preSetterMany(false, 5, executions, value)
        executions = value
    }

    protected fun _ebean_getni_executions(): kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>? {
        return executions
    }

    protected fun _ebean_setni_executions(value: kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>?) {
        executions = value
        _ebean_intercept.setLoadedProperty(5)
    }

    // Returns raw field values by index, with no interception; index 5 may return null here,
    // unlike through getExecutions.
    override fun _ebean_getField(n: kotlin.Int): kotlin.Any? {
        when (n) {
            0 -> return uuid
            1 -> return version
            2 -> return name
            3 -> return description
            4 -> return trade
            5 -> return executions
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    // Same indexes as _ebean_getField, but routed through the intercepted getters, so index 5
    // never returns null.
    override fun _ebean_getFieldIntercept(n: kotlin.Int): kotlin.Any? {
        when (n) {
            0 -> return _ebean_get_uuid()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_name()
            3 -> return _ebean_get_description()
            4 -> return _ebean_get_trade()
            5 -> return _ebean_get_executions()
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    // Used for loading: each branch calls a setni setter. A value of the wrong type fails its
    // cast, and so does null for indexes 0 and 1, whose types do not allow null.
    override fun _ebean_setField(n: kotlin.Int, value: kotlin.Any?) {
        when (n) {
            0 -> _ebean_setni_uuid(value as kotlin.uuid.Uuid)
            1 -> _ebean_setni_version(value as kotlin.Long)
            2 -> _ebean_setni_name(value as kotlin.String?)
            3 -> _ebean_setni_description(value as kotlin.String?)
            4 -> _ebean_setni_trade(value as com.weldenor.trading.lot.business.entity.TradeDB?)
            5 -> _ebean_setni_executions(value as kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    // Same casts as _ebean_setField, but through the intercepted setters, so the intercept sees
    // each change.
    override fun _ebean_setFieldIntercept(n: kotlin.Int, value: kotlin.Any?) {
        when (n) {
            0 -> _ebean_set_uuid(value as kotlin.uuid.Uuid)
            1 -> _ebean_set_version(value as kotlin.Long)
            2 -> _ebean_set_name(value as kotlin.String?)
            3 -> _ebean_set_description(value as kotlin.String?)
            4 -> _ebean_set_trade(value as com.weldenor.trading.lot.business.entity.TradeDB?)
            5 -> _ebean_set_executions(value as kotlin.collections.List<com.weldenor.trading.lot.business.entity.ExecutionDB>?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }
}
