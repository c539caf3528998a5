/*
 * Maps one row of execution_association: a quantity linked to up to three nullable execution
 * records (ExecutionDB, IbTwsExecutionDB, IbFlexExecutionDB), with a UUID key and an
 * optimistic-locking version column. Each of the six properties has an index, its position in
 * _ebean_props, and two kinds of accessor. The _ebean_get/_ebean_set pair goes through the shared
 * EntityBeanIntercept, calling preGetter before a read and preSetter with the old and new value
 * before a write. The getni/setni pair touches the field directly, and setni marks the property
 * loaded. The index-based overrides dispatch to these accessors by that index.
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
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Version
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name ="execution_association")
class ExecutionAssociationDB : EntityBean {
    @Id
    @NotNull
    var uuid: Uuid
    /**
     * Index 1; a new instance starts at 0.
     */
    @Version
    var version: Long = 0
    @ManyToOne
    @JoinColumn(name = "execution_id")
    var execution: ExecutionDB? = null
    @ManyToOne
    @JoinColumn(name = "ib_tws_execution_id")
    var ibTwsExecution: IbTwsExecutionDB? = null
    @ManyToOne
    @JoinColumn(name = "ib_flex_execution_id")
    var ibFlexExecution: IbFlexExecutionDB? = null
    /**
     * Being lateinit, quantity throws when read before it is set, so the raw accessors and
     * toString read it through _ebean_getni_quantity.
     */
    lateinit var quantity: XBigNum

    /**
     * Runs on every constructor, including the read-only one, which sets no uuid itself, so the
     * non-null uuid always has a value.
     */
    init {
        this.uuid = Uuid.random()
    }

    /**
     * Two associations are equal when their uuids match, whatever their version or links;
     * _ebean_get_uuid calls preGetId before each uuid is read.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ExecutionAssociationDB

        return _ebean_get_uuid() == other._ebean_get_uuid()
    }

    override fun hashCode(): Int {
        return _ebean_get_uuid().hashCode()
    }

    companion object {
        /**
         * Property names in index order; position n names the property that each index-based
         * method handles under case n, so the two orders must stay in step.
         */
        @JvmField
        var _ebean_props: Array<String> = arrayOf<String>("uuid", "version", "execution", "ibTwsExecution", "ibFlexExecution", "quantity")
    }

    @JvmField protected var _ebean_intercept: EntityBeanIntercept? = null
    @Transient @JvmField protected var _ebean_identity: Any? = null
    /**
     * The cast returns the shared companion array itself, not a copy, so a caller writing into it
     * changes the names for every instance.
     */
    override fun _ebean_getPropertyNames(): Array<String?>? {
        return _ebean_props as Array<String?>?
    }

    /**
     * A pos outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    override fun _ebean_getPropertyName(pos: Int): String? {
        return _ebean_props[pos]
    }

    /**
     * The intercept is created first because _ebean_set_uuid dereferences it with !!; the uuid
     * from init is then replaced by a second random one that passes through preSetter.
     */
    constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        this._ebean_set_uuid(Uuid.random())
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return _ebean_intercept
    }

    /**
     * Unlike _ebean_getIntercept, this creates a read-write intercept on demand, so it never
     * returns null.
     */
    override fun _ebean_intercept(): EntityBeanIntercept? {
        if (_ebean_intercept == null) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept
    }

    protected open fun _ebean_get_uuid(): Uuid {
        this._ebean_intercept!!.preGetId()
        return uuid
    }

    protected open fun _ebean_set_uuid(`val`: Uuid) {
        // The id setter reads the old value straight from the field and passes false first,
        // whereas the other setters pass true and read the old value through their intercepting
        // getter.
        _ebean_intercept!!.preSetter(false, 0, uuid, `val`)
        uuid = `val`
    }

    protected open fun _ebean_getni_uuid(): Uuid {
        return uuid
    }

    protected open fun _ebean_setni_uuid(`val`: Uuid) {
        uuid = `val`
        _ebean_intercept!!.setLoadedProperty(0)
    }

    protected open fun _ebean_get_version(): Long {
        _ebean_intercept!!.preGetter(1)
        return version
    }

    protected open fun _ebean_set_version(`val`: Long) {
        // Reading the old value through _ebean_get_version runs preGetter(1) before preSetter
        // receives it.
        _ebean_intercept!!.preSetter(true, 1, _ebean_get_version(), `val`)
        version = `val`
    }

    protected open fun _ebean_getni_version(): Long {
        return version
    }

    protected open fun _ebean_setni_version(`val`: Long) {
        this.version = `val`
        this._ebean_intercept!!.setLoadedProperty(1)
    }

    protected open fun _ebean_get_execution(): ExecutionDB? {
        _ebean_intercept!!.preGetter(2)
        return execution
    }

    protected open fun _ebean_set_execution(`val`: ExecutionDB?) {
        _ebean_intercept!!.preSetter(true, 2, _ebean_get_execution(), `val`)
        execution = `val`
    }

    protected fun _ebean_getni_execution(): ExecutionDB? {
        return execution
    }

    protected fun _ebean_setni_execution(`val`: ExecutionDB?) {
        this.execution = `val`
        this._ebean_intercept!!.setLoadedProperty(2)
    }

    protected open fun _ebean_get_ibTwsExecution(): IbTwsExecutionDB? {
        _ebean_intercept!!.preGetter(3)
        return ibTwsExecution
    }

    protected open fun _ebean_set_ibTwsExecution(`val`: IbTwsExecutionDB?) {
        _ebean_intercept!!.preSetter(true, 3, _ebean_get_ibTwsExecution(), `val`)
        ibTwsExecution = `val`
    }

    protected fun _ebean_getni_ibTwsExecution(): IbTwsExecutionDB? {
        return ibTwsExecution
    }

    protected fun _ebean_setni_ibTwsExecution(`val`: IbTwsExecutionDB?) {
        this.ibTwsExecution = `val`
        this._ebean_intercept!!.setLoadedProperty(3)
    }

    protected open fun _ebean_get_ibFlexExecution(): IbFlexExecutionDB? {
        _ebean_intercept!!.preGetter(4)
        return ibFlexExecution
    }

    protected open fun _ebean_set_ibFlexExecution(`val`: IbFlexExecutionDB?) {
        _ebean_intercept!!.preSetter(true, 4, _ebean_get_ibFlexExecution(), `val`)
        ibFlexExecution = `val`
    }

    protected fun _ebean_getni_ibFlexExecution(): IbFlexExecutionDB? {
        return ibFlexExecution
    }

    protected fun _ebean_setni_ibFlexExecution(`val`: IbFlexExecutionDB?) {
        this.ibFlexExecution = `val`
        this._ebean_intercept!!.setLoadedProperty(4)
    }

    protected open fun _ebean_get_quantity(): XBigNum? {
        _ebean_intercept!!.preGetter(5)
        // Delegating to the raw accessor makes an unset quantity come back as null instead of
        // throwing.
        return _ebean_getni_quantity()
    }

    protected open fun _ebean_set_quantity(`val`: XBigNum) {
        _ebean_intercept!!.preSetter(true, 5, _ebean_get_quantity(), `val`)
        quantity = `val`
    }

    // Raw field value, null while the quantity is not yet set
    protected fun _ebean_getni_quantity(): XBigNum? {
        return if (this::quantity.isInitialized) quantity else null
    }

    protected fun _ebean_setni_quantity(`val`: XBigNum) {
        this.quantity = `val`
        _ebean_intercept!!.setLoadedProperty(5)
    }

    /**
     * Raw read with no interception; an nr outside 0..5 matches no case and reaches the throw, so
     * nr = 6 gives "Invalid index 6".
     */
    override fun _ebean_getField(nr: Int): Any? {
        when (nr) {
            0 -> return uuid
            1 -> return version
            2 -> return execution
            3 -> return ibTwsExecution
            4 -> return ibFlexExecution
            5 -> return _ebean_getni_quantity()
        }
        throw RuntimeException("Invalid index $nr" )
    }

    /**
     * Same dispatch as _ebean_getField, but through the intercepting getters, so each read first
     * calls preGetter, or preGetId for index 0.
     */
    override fun _ebean_getFieldIntercept(nr: Int): Any? {
        when (nr) {
            0 -> return _ebean_get_uuid()
            1 -> return _ebean_get_version()
            2 -> return _ebean_get_execution()
            3 -> return _ebean_get_ibTwsExecution()
            4 -> return _ebean_get_ibFlexExecution()
            5 -> return _ebean_get_quantity()
        }
        throw RuntimeException("Invalid index $nr" )
    }

    /**
     * Raw write that marks the property loaded; indexes 0, 1 and 5 target non-null types, so a
     * null value there fails the cast with an exception instead of being stored.
     */
    override fun _ebean_setField(nr: Int, value: Any?) {
        when (nr) {
            0 -> _ebean_setni_uuid(value as Uuid)
            1 -> _ebean_setni_version(value as Long)
            2 -> _ebean_setni_execution(value as ExecutionDB?)
            3 -> _ebean_setni_ibTwsExecution(value as IbTwsExecutionDB?)
            4 -> _ebean_setni_ibFlexExecution(value as IbFlexExecutionDB?)
            5 -> _ebean_setni_quantity(value as XBigNum)
            else -> throw RuntimeException("Invalid index $nr" )
        }
    }

    override fun _ebean_setFieldIntercept(nr: Int, value: Any?) {
        when (nr) {
            0 -> _ebean_set_uuid(value as Uuid)
            1 -> _ebean_set_version(value as Long)
            2 -> _ebean_set_execution(value as ExecutionDB?)
            3 -> _ebean_set_ibTwsExecution(value as IbTwsExecutionDB?)
            4 -> _ebean_set_ibFlexExecution(value as IbFlexExecutionDB?)
            5 -> _ebean_set_quantity(value as XBigNum)
            else -> throw RuntimeException("Invalid index $nr" )
        }
    }

    /**
     * No property of this class carries an embedded mapping, so there is nothing to mark loaded
     * and nothing to report as dirty.
     */
    override fun _ebean_setEmbeddedLoaded() {

    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    /**
     * Built through the no-arg constructor, so the new instance has a read-write intercept and its
     * own random uuid.
     */
    override fun _ebean_newInstance(): Any? {
        return ExecutionAssociationDB()
    }

    // Read-only instance
    protected constructor(`$$empty`: EntityBean?) {
        // Only the intercept is set here: uuid keeps the value from init, and quantity stays
        // unset.
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any? {
        // The null argument, typed as EntityBean?, selects the read-only constructor instead of
        // the no-arg one.
        return ExecutionAssociationDB(null as EntityBean?)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        this.toString(sb)
        return sb.toString()
    }

    /**
     * Quantity comes from the raw accessor, so an instance whose quantity was never set prints
     * null instead of throwing; the other fields are read without interception.
     */
    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("uuid", uuid)
        sb.add("quantity", _ebean_getni_quantity())
        sb.add("version", version)
        sb.add("execution", execution)
        sb.add("ibTwsExecution", ibTwsExecution)
        sb.add("ibFlexExecution", ibFlexExecution)
        sb.end()
    }
}
