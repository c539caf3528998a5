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
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * A trade following a strategy: its parts, steps, executions and orders, its lifecycle state and
 * an optional reference (e.g. "smartentry") that identifies the trade for its strategy.
 * Ebean enhancement written out by hand, as in the entities beside it: property indexes 0..12
 * follow _ebean_props and every when branch below.
 */
@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name = "trade")
class TradeDB : EntityBean {
    @Id
    @NotNull
    private var uuid: Uuid? = null
    @Version
    private var version: Long = 0
    @NotNull
    @JvmField
    var name: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var ref: String? = null
    @ManyToOne
    @JoinColumn(name = "strategy_id")
    @JvmField
    var strategy: StrategyDB? = null
    @NotNull
    @Enumerated(EnumType.STRING)
    @JvmField
    var state: TradeState = TradeState.PLANNED
    @NotNull
    @Column(name = "auto_clean")
    @JvmField
    var autoClean: Boolean = false
    @OneToMany(mappedBy = "trade")
    @JvmField
    var parts: MutableList<PartDB>? = null
    @OneToMany(mappedBy = "trade")
    @JvmField
    var steps: MutableList<StepDB>? = null
    @OneToMany(mappedBy = "trade")
    @JvmField
    var executions: MutableList<ExecutionDB>? = null
    @OneToMany(mappedBy = "trade")
    @JvmField
    var orders: MutableList<OrderDB>? = null
    @OneToOne(mappedBy = "trade")
    @JvmField
    var genericContainer: GenericContainerDB? = null
    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept
    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    /**
     * Every new instance gets a random uuid at once, so equals and hashCode work before the first
     * save.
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

    override fun _ebean_intercept(): EntityBeanIntercept {
        return this._ebean_intercept
    }

    /**
     * Identity is the uuid alone, with an exact class match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this.javaClass !== other.javaClass) return false
        val dbeanOther = other as TradeDB
        return this._ebean_get_uuid() == dbeanOther._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        return this._ebean_get_uuid()!!.hashCode()
    }

    fun getUuid(): Uuid {
        return this._ebean_get_uuid()
            ?: throw UninitializedPropertyAccessException("lateinit property uuid has not been initialized")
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
        return this._ebean_get_name()
            ?: throw UninitializedPropertyAccessException("lateinit property name has not been initialized")
    }

    fun setName(name: String) {
        this._ebean_set_name(name)
    }

    protected fun _ebean_get_name(): String? {
        this._ebean_intercept.preGetter(2)
        return this.name
    }

    protected fun _ebean_set_name(name: String?) {
        this._ebean_intercept.preSetter(true, 2, this._ebean_get_name(), name)
        this.name = name
    }

    protected fun _ebean_getni_name(): String? {
        return this.name
    }

    protected fun _ebean_setni_name(name: String?) {
        this.name = name
        this._ebean_intercept.setLoadedProperty(2)
    }

    fun getDescription(): String? {
        return this._ebean_get_description()
    }

    fun setDescription(description: String?) {
        this._ebean_set_description(description)
    }

    protected fun _ebean_get_description(): String? {
        this._ebean_intercept.preGetter(3)
        return this.description
    }

    protected fun _ebean_set_description(description: String?) {
        this._ebean_intercept.preSetter(true, 3, this._ebean_get_description(), description)
        this.description = description
    }

    protected fun _ebean_getni_description(): String? {
        return this.description
    }

    protected fun _ebean_setni_description(description: String?) {
        this.description = description
        this._ebean_intercept.setLoadedProperty(3)
    }

    fun getRef(): String? {
        return this._ebean_get_ref()
    }

    fun setRef(ref: String?) {
        this._ebean_set_ref(ref)
    }

    protected fun _ebean_get_ref(): String? {
        this._ebean_intercept.preGetter(4)
        return this.ref
    }

    protected fun _ebean_set_ref(ref: String?) {
        this._ebean_intercept.preSetter(true, 4, this._ebean_get_ref(), ref)
        this.ref = ref
    }

    protected fun _ebean_getni_ref(): String? {
        return this.ref
    }

    protected fun _ebean_setni_ref(ref: String?) {
        this.ref = ref
        this._ebean_intercept.setLoadedProperty(4)
    }

    fun getStrategy(): StrategyDB? {
        return this._ebean_get_strategy()
    }

    fun setStrategy(strategy: StrategyDB?) {
        this._ebean_set_strategy(strategy)
    }

    protected fun _ebean_get_strategy(): StrategyDB? {
        this._ebean_intercept.preGetter(5)
        return this.strategy
    }

    protected fun _ebean_set_strategy(strategy: StrategyDB?) {
        this._ebean_intercept.preSetter(true, 5, this._ebean_get_strategy(), strategy)
        this.strategy = strategy
    }

    protected fun _ebean_getni_strategy(): StrategyDB? {
        return this.strategy
    }

    protected fun _ebean_setni_strategy(strategy: StrategyDB?) {
        this.strategy = strategy
        this._ebean_intercept.setLoadedProperty(5)
    }

    fun getState(): TradeState {
        return this._ebean_get_state()
    }

    fun setState(state: TradeState) {
        this._ebean_set_state(state)
    }

    protected fun _ebean_get_state(): TradeState {
        this._ebean_intercept.preGetter(6)
        return this.state
    }

    protected fun _ebean_set_state(state: TradeState) {
        this._ebean_intercept.preSetter(true, 6, this._ebean_get_state(), state)
        this.state = state
    }

    protected fun _ebean_getni_state(): TradeState {
        return this.state
    }

    protected fun _ebean_setni_state(state: TradeState) {
        this.state = state
        this._ebean_intercept.setLoadedProperty(6)
    }

    fun getAutoClean(): Boolean {
        return this._ebean_get_autoClean()
    }

    fun setAutoClean(autoClean: Boolean) {
        this._ebean_set_autoClean(autoClean)
    }

    protected fun _ebean_get_autoClean(): Boolean {
        this._ebean_intercept.preGetter(7)
        return this.autoClean
    }

    protected fun _ebean_set_autoClean(autoClean: Boolean) {
        this._ebean_intercept.preSetter(true, 7, this._ebean_get_autoClean(), autoClean)
        this.autoClean = autoClean
    }

    protected fun _ebean_getni_autoClean(): Boolean {
        return this.autoClean
    }

    protected fun _ebean_setni_autoClean(autoClean: Boolean) {
        this.autoClean = autoClean
        this._ebean_intercept.setLoadedProperty(7)
    }

    fun getParts(): MutableList<PartDB> {
        return this._ebean_get_parts()
            ?: throw UninitializedPropertyAccessException("lateinit property parts has not been initialized")
    }

    fun setParts(parts: MutableList<PartDB>) {
        this._ebean_set_parts(parts)
    }

    /**
     * A list never loaded is replaced by an empty BeanList that the intercept can lazy-load.
     */
    protected fun _ebean_get_parts(): MutableList<PartDB>? {
        this._ebean_intercept.preGetter(8)
        if (this.parts == null) {
            this.parts = BeanList()
            this._ebean_intercept.initialisedMany(8)
        }
        return this.parts
    }

    protected fun _ebean_set_parts(parts: MutableList<PartDB>?) {
        this._ebean_intercept.preSetterMany(false, 8, this.parts, parts)
        this.parts = parts
    }

    protected fun _ebean_getni_parts(): MutableList<PartDB>? {
        return this.parts
    }

    protected fun _ebean_setni_parts(parts: MutableList<PartDB>?) {
        this.parts = parts
        this._ebean_intercept.setLoadedProperty(8)
    }

    fun getSteps(): MutableList<StepDB> {
        return this._ebean_get_steps()
            ?: throw UninitializedPropertyAccessException("lateinit property steps has not been initialized")
    }

    fun setSteps(steps: MutableList<StepDB>) {
        this._ebean_set_steps(steps)
    }

    /**
     * A list never loaded is replaced by an empty BeanList that the intercept can lazy-load.
     */
    protected fun _ebean_get_steps(): MutableList<StepDB>? {
        this._ebean_intercept.preGetter(9)
        if (this.steps == null) {
            this.steps = BeanList()
            this._ebean_intercept.initialisedMany(9)
        }
        return this.steps
    }

    protected fun _ebean_set_steps(steps: MutableList<StepDB>?) {
        this._ebean_intercept.preSetterMany(false, 9, this.steps, steps)
        this.steps = steps
    }

    protected fun _ebean_getni_steps(): MutableList<StepDB>? {
        return this.steps
    }

    protected fun _ebean_setni_steps(steps: MutableList<StepDB>?) {
        this.steps = steps
        this._ebean_intercept.setLoadedProperty(9)
    }

    fun getExecutions(): MutableList<ExecutionDB> {
        return this._ebean_get_executions()
            ?: throw UninitializedPropertyAccessException("lateinit property executions has not been initialized")
    }

    fun setExecutions(executions: MutableList<ExecutionDB>) {
        this._ebean_set_executions(executions)
    }

    /**
     * A list never loaded is replaced by an empty BeanList that the intercept can lazy-load.
     */
    protected fun _ebean_get_executions(): MutableList<ExecutionDB>? {
        this._ebean_intercept.preGetter(10)
        if (this.executions == null) {
            this.executions = BeanList()
            this._ebean_intercept.initialisedMany(10)
        }
        return this.executions
    }

    protected fun _ebean_set_executions(executions: MutableList<ExecutionDB>?) {
        this._ebean_intercept.preSetterMany(false, 10, this.executions, executions)
        this.executions = executions
    }

    protected fun _ebean_getni_executions(): MutableList<ExecutionDB>? {
        return this.executions
    }

    protected fun _ebean_setni_executions(executions: MutableList<ExecutionDB>?) {
        this.executions = executions
        this._ebean_intercept.setLoadedProperty(10)
    }

    fun getOrders(): MutableList<OrderDB> {
        return this._ebean_get_orders()
            ?: throw UninitializedPropertyAccessException("lateinit property orders has not been initialized")
    }

    fun setOrders(orders: MutableList<OrderDB>) {
        this._ebean_set_orders(orders)
    }

    /**
     * A list never loaded is replaced by an empty BeanList that the intercept can lazy-load.
     */
    protected fun _ebean_get_orders(): MutableList<OrderDB>? {
        this._ebean_intercept.preGetter(11)
        if (this.orders == null) {
            this.orders = BeanList()
            this._ebean_intercept.initialisedMany(11)
        }
        return this.orders
    }

    protected fun _ebean_set_orders(orders: MutableList<OrderDB>?) {
        this._ebean_intercept.preSetterMany(false, 11, this.orders, orders)
        this.orders = orders
    }

    protected fun _ebean_getni_orders(): MutableList<OrderDB>? {
        return this.orders
    }

    protected fun _ebean_setni_orders(orders: MutableList<OrderDB>?) {
        this.orders = orders
        this._ebean_intercept.setLoadedProperty(11)
    }

    fun getGenericContainer(): GenericContainerDB? {
        return this._ebean_get_genericContainer()
    }

    fun setGenericContainer(genericContainer: GenericContainerDB?) {
        this._ebean_set_genericContainer(genericContainer)
    }

    protected fun _ebean_get_genericContainer(): GenericContainerDB? {
        this._ebean_intercept.preGetter(12)
        return this.genericContainer
    }

    protected fun _ebean_set_genericContainer(genericContainer: GenericContainerDB?) {
        this._ebean_intercept.preSetter(true, 12, this._ebean_get_genericContainer(), genericContainer)
        this.genericContainer = genericContainer
    }

    protected fun _ebean_getni_genericContainer(): GenericContainerDB? {
        return this.genericContainer
    }

    protected fun _ebean_setni_genericContainer(genericContainer: GenericContainerDB?) {
        this.genericContainer = genericContainer
        this._ebean_intercept.setLoadedProperty(12)
    }

    /**
     * Raw field read by property index, with no lazy load.
     */
    override fun _ebean_getField(n: Int): Any? {
        return when (n) {
            0 -> this.uuid
            1 -> this.version
            2 -> this.name
            3 -> this.description
            4 -> this.ref
            5 -> this.strategy
            6 -> this.state
            7 -> this.autoClean
            8 -> this.parts
            9 -> this.steps
            10 -> this.executions
            11 -> this.orders
            12 -> this.genericContainer
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    override fun _ebean_getFieldIntercept(n: Int): Any? {
        return when (n) {
            0 -> this._ebean_get_uuid()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_name()
            3 -> this._ebean_get_description()
            4 -> this._ebean_get_ref()
            5 -> this._ebean_get_strategy()
            6 -> this._ebean_get_state()
            7 -> this._ebean_get_autoClean()
            8 -> this._ebean_get_parts()
            9 -> this._ebean_get_steps()
            10 -> this._ebean_get_executions()
            11 -> this._ebean_get_orders()
            12 -> this._ebean_get_genericContainer()
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Loader path: values are stored with the ni setters, marking properties loaded, not dirty.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setField(n: Int, value: Any?) {
        when (n) {
            0 -> this._ebean_setni_uuid(value as Uuid?)
            1 -> this._ebean_setni_version(value as Long)
            2 -> this._ebean_setni_name(value as String?)
            3 -> this._ebean_setni_description(value as String?)
            4 -> this._ebean_setni_ref(value as String?)
            5 -> this._ebean_setni_strategy(value as StrategyDB?)
            6 -> this._ebean_setni_state(value as TradeState)
            7 -> this._ebean_setni_autoClean(value as Boolean)
            8 -> this._ebean_setni_parts(value as MutableList<PartDB>?)
            9 -> this._ebean_setni_steps(value as MutableList<StepDB>?)
            10 -> this._ebean_setni_executions(value as MutableList<ExecutionDB>?)
            11 -> this._ebean_setni_orders(value as MutableList<OrderDB>?)
            12 -> this._ebean_setni_genericContainer(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    /**
     * Same index map as _ebean_setField, but changes are recorded as dirty for the next update.
     */
    @Suppress("UNCHECKED_CAST")
    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        when (n) {
            0 -> this._ebean_set_uuid(value as Uuid?)
            1 -> this._ebean_set_version(value as Long)
            2 -> this._ebean_set_name(value as String?)
            3 -> this._ebean_set_description(value as String?)
            4 -> this._ebean_set_ref(value as String?)
            5 -> this._ebean_set_strategy(value as StrategyDB?)
            6 -> this._ebean_set_state(value as TradeState)
            7 -> this._ebean_set_autoClean(value as Boolean)
            8 -> this._ebean_set_parts(value as MutableList<PartDB>?)
            9 -> this._ebean_set_steps(value as MutableList<StepDB>?)
            10 -> this._ebean_set_executions(value as MutableList<ExecutionDB>?)
            11 -> this._ebean_set_orders(value as MutableList<OrderDB>?)
            12 -> this._ebean_set_genericContainer(value as GenericContainerDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        return TradeDB()
    }

    // Builds a read-only instance; the argument only selects this constructor.
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return TradeDB(null)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Prints raw scalar fields only, so toString never triggers lazy loading.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", this.uuid)
        sb.add("version", this.version)
        sb.add("name", this.name)
        sb.add("description", this.description)
        sb.add("ref", this.ref)
        sb.add("state", this.state)
        sb.add("autoClean", this.autoClean)
        sb.end()
    }

    /**
     * Order defines the property index used everywhere above.
     */
    companion object {
        @JvmField
        var _ebean_props: Array<String> = arrayOf(
            "uuid",
            "version",
            "name",
            "description",
            "ref",
            "strategy",
            "state",
            "autoClean",
            "parts",
            "steps",
            "executions",
            "orders",
            "genericContainer"
        )
    }
}
