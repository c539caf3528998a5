/*
 * Declares a persistent bean for table d that holds only an id and is marked deprecated in favour
 * of PartDB. The id is read and written through an EntityBeanIntercept at position 0, its only
 * index, in the same way as TradeDB. Equality and hashing use a cached identity: the id when it is
 * non-zero, otherwise a per-instance object.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.bean.EntityBean
import io.ebean.bean.EntityBeanIntercept
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import kotlin.random.Random

@Deprecated("Use PartDB instead")
@Entity
@Table(name = "d") class TradePartDB : EntityBean {
    /**
     * The public constructor replaces 0L with a random Long. A bean whose id is still 0 when its
     * identity is first computed gets an object identity instead.
     */
    @Id
    private var id = 0L


    companion object {
        @JvmField
        var _ebean_props: Array<String> = arrayOf(
            "id",
        )
    }

    /**
     * The intercept is assigned before _ebean_set_id, which dereferences it with !!.
     */
    constructor() {
        this._ebean_intercept = InterceptReadWrite(this)
        _ebean_set_id(Random.nextLong())
    }

    fun getId(): Long = _ebean_get_id()

    fun setId(value: Long) {
        _ebean_set_id(value)
    }

    @JvmField
    protected var _ebean_intercept: EntityBeanIntercept? = null

    override fun _ebean_getPropertyNames(): Array<String> {
        return _ebean_props
    }

    override fun _ebean_getPropertyName(pos: Int): String? {
        return _ebean_props[pos]
    }

    override fun _ebean_getIntercept(): EntityBeanIntercept? {
        return _ebean_intercept
    }

    override fun _ebean_intercept(): EntityBeanIntercept? {
        if (_ebean_intercept == null) {
            _ebean_intercept = InterceptReadWrite(this)
        }
        return _ebean_intercept
    }

    protected fun _ebean_get_id(): Long {
        _ebean_intercept!!.preGetId()
        return id
    }

    protected fun _ebean_set_id(newValue: Long) {
        _ebean_intercept!!.preSetter(false, 0, id, newValue)
        id = newValue
    }

    protected fun _ebean_getni_id(): Long {
        return id
    }

    protected fun _ebean_setni_id(_newValue: Long) {
        id = _newValue
        _ebean_intercept!!.setLoadedProperty(0)
    }

    override fun _ebean_getField(n: Int): Any? {
        when (n) {
            0 -> return id
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    override fun _ebean_getFieldIntercept(n: Int): Any? {
        when (n) {
            0 -> return _ebean_get_id()
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    override fun _ebean_setField(n: Int, value: Any?) {
        when (n) {
            // A null value fails the cast to a non-null Long and throws.
            0 -> _ebean_setni_id(value as Long)
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    override fun _ebean_setFieldIntercept(n: Int, value: Any?) {
        when (n) {
            0 -> _ebean_set_id(value as Long)
            else -> throw RuntimeException("Invalid index " + n)
        }
    }

    @Transient
    @JvmField
    protected var _ebean_identity: Any? = null

    private fun _ebean_getIdentity(): Any? {
        // Synchronized so that concurrent first calls store one value. For example, id 42 yields
        // the boxed 42L, while id 0 yields a new Any() that equals only itself. Once stored, the
        // identity stays the same even if the id changes later.
        synchronized(this) {
            if (_ebean_identity != null) {
                return _ebean_identity
            }
            if (_ebean_get_id() != 0L) {
                _ebean_identity = _ebean_get_id()
            } else {
                _ebean_identity = Any()
            }
            return _ebean_identity
        }
    }

    override fun equals(obj: Any?): Boolean {
        // Null and other classes return false before any identity is computed. Two distinct beans
        // are equal only when both identities are the same non-zero id.
        if (obj == null) return false
        if (!(this.javaClass == obj.javaClass)) return false
        return if (obj === this) {
            true
        } else {
            _ebean_getIdentity() == (obj as TradePartDB)._ebean_getIdentity()
        }
    }

    override fun hashCode(): Int {
        // Based on the cached identity, so the hash stays the same after its first computation.
        return _ebean_getIdentity().hashCode()
    }

    override fun _ebean_setEmbeddedLoaded() {
    }

    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        return TradePartDB()
    }

    protected constructor(ignore: EntityBean?) {
        // Leaves id at 0L with a read-only intercept, so this bean's identity becomes a fresh
        // object.
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return TradePartDB(null as EntityBean?)
    }

    override fun toString(): String {
        val sb = ToStringBuilder()
        toString(sb)
        return sb.toString()
    }

    override fun toString(sb: ToStringBuilder) {
        sb.start(this)
        sb.add("id", id)
        sb.end()
    }


}
