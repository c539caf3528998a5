/*
 * Maps one row of table trade to an Ebean entity bean whose persistent state lives in thirteen
 * private fields reached through one shared EntityBeanIntercept. Each public getter and setter
 * delegates to an _ebean_get_* or _ebean_set_* method, which reports the property's index to the
 * intercept before touching the field, so reads can trigger loading and writes are recorded. The
 * _ebean_getni_* and _ebean_setni_* methods skip that reporting; each setni marks its index
 * loaded. The index-based _ebean_getField, _ebean_setField and their intercepting twins dispatch
 * on the same numbering. Either constructor must assign the intercept before any accessor runs.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.annotation.NotNull
import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import io.ebean.common.BeanList

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import java.lang.reflect.Field

import kotlin.uuid.Uuid

/**
 * A trade following a strategy: its parts, steps, executions and orders, its lifecycle state and
 * an optional reference (e.g. "smartentry") that identifies the trade for its strategy.
 *
 * Ebean enhancement written out by hand like its siblings (AccountDB, ExecutionDB): every _ebean_*
 * accessor addresses a property by its position in _ebean_props, 0 for uuid through 12 for
 * genericContainer; adding, removing or reordering a field means renumbering them all together.
 * The build does not enhance it again (it implements EntityBean).
 */
@Entity
@Table(name = "trade")
class TradeDB : EntityBean {

    /**
     * Position 0; nullable so a read-only instance can exist before its id is loaded, while
     * getUuid asserts it is present.
     */
    @Id
    @NotNull
    @Suppress("PropertyName")
    private var uuid: Uuid? = null

    /**
     * Position 1; an optimistic-lock version column that starts at 0 on a new instance.
     */
    @Version
    @Suppress("PropertyName")
    private var version: Long = 0

    @NotNull
    @Suppress("PropertyName")
    var name: String? = null
        // Callers read and write name as a property: both go through the interception, so a
        // change is marked dirty and saved, and an unloaded value is fetched. Raw access goes
        // through NAME_FIELD; the JVM names keep clear of getName/setName below.
        @JvmName("_ebean_prop_getName") get() {
            // Index 2 must match the position of "name" in _ebean_props, or the intercept would
            // load or track the wrong property.
            _ebean_intercept.preGetter(2)
            return field
        }
        @JvmName("_ebean_prop_setName") set(value) {
            // Reading name here goes through the getter above, so the old value passed to
            // preSetter has itself been intercepted; field then writes the backing field directly,
            // avoiding recursion into this setter.
            _ebean_intercept.preSetter(true, 2, name, value)
            field = value
        }

    /**
     * Position 3; optional free text.
     */
    @Suppress("PropertyName")
    private var description: String? = null

    /**
     * Position 4; optional, null when the trade has no reference.
     */
    @Suppress("PropertyName")
    private var ref: String? = null

    /**
     * Position 5; the foreign key lives in this table's strategy_id column.
     */
    @ManyToOne
    @JoinColumn(name = "strategy_id")
    @Suppress("PropertyName")
    private var strategy: StrategyDB? = null

    /**
     * Position 6; stored by constant name, so renaming a TradeState constant changes what is
     * written and breaks matching of existing rows. New instances start as PLANNED.
     */
    @Enumerated(EnumType.STRING)
    @Suppress("PropertyName")
    private var state: TradeState = TradeState.PLANNED

    /**
     * Position 7, column auto_clean; false on a new instance.
     */
    @Column(name = "auto_clean")
    @Suppress("PropertyName")
    private var autoClean: Boolean = false

    /**
     * Position 8; PartDB owns the foreign key through its trade property. Stays null until first
     * read through _ebean_get_parts or loaded.
     */
    @OneToMany(mappedBy = "trade")
    @Suppress("PropertyName")
    private var parts: MutableList<PartDB>? = null

    /**
     * Position 9; owned by StepDB's trade property and created lazily like parts.
     */
    @OneToMany(mappedBy = "trade")
    @Suppress("PropertyName")
    private var steps: MutableList<StepDB>? = null

    /**
     * Position 10; owned by ExecutionDB's trade property and created lazily like parts.
     */
    @OneToMany(mappedBy = "trade")
    @Suppress("PropertyName")
    private var executions: MutableList<ExecutionDB>? = null

    /**
     * Position 11; owned by OrderDB's trade property and created lazily like parts.
     */
    @OneToMany(mappedBy = "trade")
    @Suppress("PropertyName")
    private var orders: MutableList<OrderDB>? = null

    /**
     * Position 12; a single optional GenericContainerDB whose trade property holds the link.
     */
    @OneToOne(mappedBy = "trade")
    @Suppress("PropertyName")
    private var genericContainer: GenericContainerDB? = null

    fun getUuid(): Uuid {
        // Throws only on a read-only instance whose id is not loaded yet.
        return _ebean_get_uuid()!!
    }
    fun setUuid(value: Uuid) {
        _ebean_set_uuid(value)
    }

    fun getVersion(): Long {
        return _ebean_get_version()
    }
    fun setVersion(value: Long) {
        _ebean_set_version(value)
    }

    /**
     * A null name, whether never set or not loaded on a read-only instance, surfaces as
     * UninitializedPropertyAccessException rather than a null return.
     */
    fun getName(): String {
        return _ebean_get_name()
            ?: throw UninitializedPropertyAccessException("lateinit property name has not been initialized")
    }
    fun setName(value: String) {
        _ebean_set_name(value)
    }

    fun getDescription(): String? {
        return _ebean_get_description()
    }
    fun setDescription(value: String?) {
        _ebean_set_description(value)
    }

    fun getRef(): String? {
        return _ebean_get_ref()
    }
    fun setRef(value: String?) {
        _ebean_set_ref(value)
    }

    fun getStrategy(): StrategyDB? {
        return _ebean_get_strategy()
    }
    fun setStrategy(value: StrategyDB?) {
        _ebean_set_strategy(value)
    }

    fun getState(): TradeState {
        return _ebean_get_state()
    }
    fun setState(value: TradeState) {
        _ebean_set_state(value)
    }

    fun getAutoClean(): Boolean {
        return _ebean_get_autoClean()
    }
    fun setAutoClean(value: Boolean) {
        _ebean_set_autoClean(value)
    }

    /**
     * Never returns null: a missing list is replaced by an empty BeanList on first read.
     */
    fun getParts(): MutableList<PartDB> {
        return _ebean_get_parts()
    }
    /**
     * Replaces the whole list object; editing the returned list instead keeps the same instance.
     */
    fun setParts(value: MutableList<PartDB>) {
        _ebean_set_parts(value)
    }

    fun getSteps(): MutableList<StepDB> {
        return _ebean_get_steps()
    }
    fun setSteps(value: MutableList<StepDB>) {
        _ebean_set_steps(value)
    }

    fun getExecutions(): MutableList<ExecutionDB> {
        return _ebean_get_executions()
    }
    fun setExecutions(value: MutableList<ExecutionDB>) {
        _ebean_set_executions(value)
    }

    fun getOrders(): MutableList<OrderDB> {
        return _ebean_get_orders()
    }
    fun setOrders(value: MutableList<OrderDB>) {
        _ebean_set_orders(value)
    }

    fun getGenericContainer(): GenericContainerDB? {
        return _ebean_get_genericContainer()
    }
    fun setGenericContainer(value: GenericContainerDB?) {
        _ebean_set_genericContainer(value)
    }

    /**
     * Identity is the uuid alone, with an exact class match, so a subclass instance is never
     * equal to a plain TradeDB.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Two instances of the exact same class whose uuids are both null compare equal here.
        if (javaClass != other?.javaClass) return false
        other as TradeDB
        // Both sides read uuid through the intercepted id getter, not the raw field.
        return _ebean_get_uuid() == other._ebean_get_uuid()
    }
    override fun hashCode(): Int {
        // Instances from the public constructor always have a random uuid, so the hash is set
        // from creation; a read-only instance before its id is loaded throws here.
        return _ebean_get_uuid()!!.hashCode()
    }

    /**
     * Assigned first in both constructors; every intercepting accessor dereferences it, so any
     * call before that assignment would throw.
     */
    @Suppress("PropertyName", "IdentifierGrammar")
    protected lateinit var _ebean_intercept: EntityBeanIntercept

    /**
     * The JVM field is transient, so it is left out of Java serialization.
     */
    @Transient
    @Suppress("PropertyName")
    protected var _ebean_identity: Any? = null

    /**
     * Returns the shared companion array itself, in index order.
     */
    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(pos: Int): String {
        return _ebean_props[pos]
    }

    constructor() {
        // Must precede the next line, because _ebean_set_uuid calls into the intercept.
        _ebean_intercept = InterceptReadWrite(this)
        // Every instance built this way, including those from _ebean_newInstance, starts with a
        // random uuid.
        _ebean_set_uuid(Uuid.random())
    }

    /**
     * Read-only instance without uuid, reached through _ebean_newInstanceReadOnly; the parameter
     * only tells it apart from the public constructor.
     */
    protected constructor(ignore: EntityBean?) {
        // Uuid stays null until _ebean_setField(0, ...) fills it from loaded data.
        _ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    /**
     * Returns the same intercept object as _ebean_getIntercept.
     */
    override fun _ebean_intercept(): EntityBeanIntercept {
        return _ebean_intercept
    }

    protected fun _ebean_get_uuid(): Uuid? {
        // The id getter calls preGetId rather than preGetter, so reading it loads nothing.
        _ebean_intercept.preGetId()
        return uuid
    }

    protected fun _ebean_set_uuid(newValue: Uuid?) {
        // Unlike the other scalars, the old value comes from the raw field and false is passed, as
        // for the lists.
        _ebean_intercept.preSetter(false, 0, uuid, newValue)
        uuid = newValue
    }

    protected fun _ebean_getni_uuid(): Uuid? {
        return uuid
    }

    /**
     * The setni pattern used for every property: write raw, then tell the intercept the index now
     * holds loaded data, without marking it dirty.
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
        // Old value is read through the intercepted getter, which may itself call preGetter(1)
        // first.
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

    // The property accessors of name intercept; these two pass the interception on to them.
    protected fun _ebean_get_name(): String? {
        // name's own accessors intercept, so this getter and the setter below need no preGetter or
        // preSetter of their own.
        return name
    }

    protected fun _ebean_set_name(newValue: String?) {
        name = newValue
    }

    protected fun _ebean_getni_name(): String? {
        // Reflection reads the backing field, since referring to name inside the class would run
        // the intercepting getter.
        return NAME_FIELD.get(this) as String?
    }

    protected fun _ebean_setni_name(newValue: String?) {
        NAME_FIELD.set(this, newValue)
        // Marks index 2 loaded only after the reflective write succeeds.
        _ebean_intercept.setLoadedProperty(2)
    }

    protected fun _ebean_get_description(): String? {
        _ebean_intercept.preGetter(3)
        return description
    }

    protected fun _ebean_set_description(newValue: String?) {
        _ebean_intercept.preSetter(true, 3, _ebean_get_description(), newValue)
        description = newValue
    }

    protected fun _ebean_getni_description(): String? {
        return description
    }

    protected fun _ebean_setni_description(newValue: String?) {
        description = newValue
        _ebean_intercept.setLoadedProperty(3)
    }

    protected fun _ebean_get_ref(): String? {
        _ebean_intercept.preGetter(4)
        return ref
    }

    protected fun _ebean_set_ref(newValue: String?) {
        _ebean_intercept.preSetter(true, 4, _ebean_get_ref(), newValue)
        ref = newValue
    }

    protected fun _ebean_getni_ref(): String? {
        return ref
    }

    protected fun _ebean_setni_ref(newValue: String?) {
        ref = newValue
        _ebean_intercept.setLoadedProperty(4)
    }

    protected fun _ebean_get_strategy(): StrategyDB? {
        _ebean_intercept.preGetter(5)
        return strategy
    }

    protected fun _ebean_set_strategy(newValue: StrategyDB?) {
        _ebean_intercept.preSetter(true, 5, _ebean_get_strategy(), newValue)
        strategy = newValue
    }

    protected fun _ebean_getni_strategy(): StrategyDB? {
        return strategy
    }

    protected fun _ebean_setni_strategy(newValue: StrategyDB?) {
        strategy = newValue
        _ebean_intercept.setLoadedProperty(5)
    }

    protected fun _ebean_get_state(): TradeState {
        _ebean_intercept.preGetter(6)
        return state
    }

    protected fun _ebean_set_state(newValue: TradeState) {
        _ebean_intercept.preSetter(true, 6, _ebean_get_state(), newValue)
        state = newValue
    }

    protected fun _ebean_getni_state(): TradeState {
        return state
    }

    protected fun _ebean_setni_state(newValue: TradeState) {
        state = newValue
        _ebean_intercept.setLoadedProperty(6)
    }

    protected fun _ebean_get_autoClean(): Boolean {
        _ebean_intercept.preGetter(7)
        return autoClean
    }

    protected fun _ebean_set_autoClean(newValue: Boolean) {
        _ebean_intercept.preSetter(true, 7, _ebean_get_autoClean(), newValue)
        autoClean = newValue
    }

    protected fun _ebean_getni_autoClean(): Boolean {
        return autoClean
    }

    protected fun _ebean_setni_autoClean(newValue: Boolean) {
        autoClean = newValue
        _ebean_intercept.setLoadedProperty(7)
    }

    protected fun _ebean_get_parts(): MutableList<PartDB> {
        // preGetter runs before the null check, so a lazy load can fill parts before an empty list
        // would be created.
        _ebean_intercept.preGetter(8)
        if (parts == null) {
            // The empty list is created and then registered with initialisedMany(8), so the
            // intercept knows index 8 now holds a list; parts was just assigned, so the !! below
            // sees a value.
            parts = BeanList()
            _ebean_intercept.initialisedMany(8)
        }
        return parts!!
    }

    protected fun _ebean_set_parts(newValue: MutableList<PartDB>?) {
        // Old value is the raw field, so replacing the list never triggers lazy creation of an
        // empty one first.
        _ebean_intercept.preSetterMany(false, 8, parts, newValue)
        parts = newValue
    }

    protected fun _ebean_getni_parts(): MutableList<PartDB>? {
        return parts
    }

    protected fun _ebean_setni_parts(newValue: MutableList<PartDB>?) {
        parts = newValue
        _ebean_intercept.setLoadedProperty(8)
    }

    protected fun _ebean_get_steps(): MutableList<StepDB> {
        // Same lazy creation as parts, for index 9.
        _ebean_intercept.preGetter(9)
        if (steps == null) {
            steps = BeanList()
            _ebean_intercept.initialisedMany(9)
        }
        return steps!!
    }

    protected fun _ebean_set_steps(newValue: MutableList<StepDB>?) {
        _ebean_intercept.preSetterMany(false, 9, steps, newValue)
        steps = newValue
    }

    protected fun _ebean_getni_steps(): MutableList<StepDB>? {
        return steps
    }

    protected fun _ebean_setni_steps(newValue: MutableList<StepDB>?) {
        steps = newValue
        _ebean_intercept.setLoadedProperty(9)
    }

    protected fun _ebean_get_executions(): MutableList<ExecutionDB> {
        // Same lazy creation as parts, for index 10.
        _ebean_intercept.preGetter(10)
        if (executions == null) {
            executions = BeanList()
            _ebean_intercept.initialisedMany(10)
        }
        return executions!!
    }

    protected fun _ebean_set_executions(newValue: MutableList<ExecutionDB>?) {
        _ebean_intercept.preSetterMany(false, 10, executions, newValue)
        executions = newValue
    }

    protected fun _ebean_getni_executions(): MutableList<ExecutionDB>? {
        return executions
    }

    protected fun _ebean_setni_executions(newValue: MutableList<ExecutionDB>?) {
        executions = newValue
        _ebean_intercept.setLoadedProperty(10)
    }

    protected fun _ebean_get_orders(): MutableList<OrderDB> {
        // Same lazy creation as parts, for index 11.
        _ebean_intercept.preGetter(11)
        if (orders == null) {
            orders = BeanList()
            _ebean_intercept.initialisedMany(11)
        }
        return orders!!
    }

    protected fun _ebean_set_orders(newValue: MutableList<OrderDB>?) {
        _ebean_intercept.preSetterMany(false, 11, orders, newValue)
        orders = newValue
    }

    protected fun _ebean_getni_orders(): MutableList<OrderDB>? {
        return orders
    }

    protected fun _ebean_setni_orders(newValue: MutableList<OrderDB>?) {
        orders = newValue
        _ebean_intercept.setLoadedProperty(11)
    }

    protected fun _ebean_get_genericContainer(): GenericContainerDB? {
        _ebean_intercept.preGetter(12)
        return genericContainer
    }

    protected fun _ebean_set_genericContainer(newValue: GenericContainerDB?) {
        // Unlike the lists, a single reference uses preSetter with true, like the other scalars.
        _ebean_intercept.preSetter(true, 12, _ebean_get_genericContainer(), newValue)
        genericContainer = newValue
    }

    protected fun _ebean_getni_genericContainer(): GenericContainerDB? {
        return genericContainer
    }

    protected fun _ebean_setni_genericContainer(newValue: GenericContainerDB?) {
        genericContainer = newValue
        _ebean_intercept.setLoadedProperty(12)
    }

    /**
     * Raw field read by property index with no interception; a list may come back null.
     */
    override fun _ebean_getField(n: Int): Any? {
        // Example: n = 2 goes through _ebean_getni_name, because reading name directly would call
        // preGetter(2); n = 8 on a fresh instance returns null, not an empty list.
        return when (n) {
            0 -> uuid
            1 -> version
            2 -> _ebean_getni_name()
            3 -> description
            4 -> ref
            5 -> strategy
            6 -> state
            7 -> autoClean
            8 -> parts
            9 -> steps
            10 -> executions
            11 -> orders
            12 -> genericContainer
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    override fun _ebean_getFieldIntercept(n: Int): Any? {
        return when (n) {
            // Intercepted read by index; for 8 to 11 this creates and registers an empty list when
            // the field is null, unlike _ebean_getField.
            0 -> _ebean_get_uuid()
            1 -> _ebean_get_version()
            2 -> _ebean_get_name()
            3 -> _ebean_get_description()
            4 -> _ebean_get_ref()
            5 -> _ebean_get_strategy()
            6 -> _ebean_get_state()
            7 -> _ebean_get_autoClean()
            8 -> _ebean_get_parts()
            9 -> _ebean_get_steps()
            10 -> _ebean_get_executions()
            11 -> _ebean_get_orders()
            12 -> _ebean_get_genericContainer()
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Used when hydrating from the database: marks properties loaded, not dirty. A null value for a
     * non-null field fails its cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setField(n: Int, value: Any?) {
        when (n) {
            // Each branch casts to the field's declared type, so a value of the wrong class throws
            // ClassCastException here.
            0 -> _ebean_setni_uuid(value as Uuid?)
            1 -> _ebean_setni_version(value as Long)
            2 -> _ebean_setni_name(value as String?)
            3 -> _ebean_setni_description(value as String?)
            4 -> _ebean_setni_ref(value as String?)
            5 -> _ebean_setni_strategy(value as StrategyDB?)
            6 -> _ebean_setni_state(value as TradeState)
            7 -> _ebean_setni_autoClean(value as Boolean)
            8 -> _ebean_setni_parts(value as MutableList<PartDB>?)
            9 -> _ebean_setni_steps(value as MutableList<StepDB>?)
            10 -> _ebean_setni_executions(value as MutableList<ExecutionDB>?)
            11 -> _ebean_setni_orders(value as MutableList<OrderDB>?)
            12 -> _ebean_setni_genericContainer(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        // The intercepted counterpart of _ebean_setField: values pass through the same setters as
        // the public API, so they are tracked as changes rather than marked loaded.
        when (n) {
            0 -> _ebean_set_uuid(value as Uuid?)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_name(value as String?)
            3 -> _ebean_set_description(value as String?)
            4 -> _ebean_set_ref(value as String?)
            5 -> _ebean_set_strategy(value as StrategyDB?)
            6 -> _ebean_set_state(value as TradeState)
            7 -> _ebean_set_autoClean(value as Boolean)
            8 -> _ebean_set_parts(value as MutableList<PartDB>?)
            9 -> _ebean_set_steps(value as MutableList<StepDB>?)
            10 -> _ebean_set_executions(value as MutableList<ExecutionDB>?)
            11 -> _ebean_set_orders(value as MutableList<OrderDB>?)
            12 -> _ebean_set_genericContainer(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * No embedded properties exist, so there is nothing to mark loaded.
     */
    override fun _ebean_setEmbeddedLoaded() {
    }

    /**
     * With no embedded properties, none can be new or dirty.
     */
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        // The public constructor gives this instance a random uuid, which _ebean_setField(0, ...)
        // overwrites when data is loaded into it.
        return TradeDB()
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        // Passing null selects the protected read-only constructor, which leaves uuid null.
        return TradeDB(null)
    }

    override fun toString(): String {
        // Collects the output through the builder overload below.
        val s = ToStringBuilder()
        toString(s)
        return s.toString()
    }

    /**
     * Raw fields only, so printing never triggers interception or lazy loading; the lists and the
     * back references are left out.
     */
    override fun toString(s: ToStringBuilder) {
        s.start(this)
        s.add("uuid", uuid)
        s.add("version", version)
        // Uses the reflective read, because name would run the intercepting getter.
        s.add("name", _ebean_getni_name())
        s.add("description", description)
        s.add("ref", ref)
        // The strategy is added as a nested bean, so its own toString output appears inside this
        // one.
        s.add("strategy", strategy)
        s.add("state", state)
        s.add("autoClean", autoClean)
        s.end()
    }

    /**
     * _ebean_props lists the names in exactly the index order used by every accessor above.
     */
    companion object {
        /** Raw access to the name field, whose property accessors intercept. */
        private val NAME_FIELD: Field = TradeDB::class.java.getDeclaredField("name").apply { isAccessible = true }

        /**
         * Example: _ebean_getPropertyName(6) returns "state", the index _ebean_get_state passes to
         * preGetter.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf("uuid", "version", "name", "description", "ref", "strategy", "state", "autoClean", "parts", "steps", "executions", "orders", "genericContainer")
    }
}
