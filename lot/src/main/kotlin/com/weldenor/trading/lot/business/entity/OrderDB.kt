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
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import jakarta.persistence.Version
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * An order placed for a trade: its ident, its content as text and when it was created, filled,
 * canceled or found missing; account is the account number it was placed for.
 * Ebean enhancement written out by hand, as in the entities beside it: property indexes 0..9
 * follow _ebean_props and every when branch below.
 */
@OptIn(ExperimentalUuidApi::class)
@Entity
@Table(name = "order")
class OrderDB : EntityBean {
    @Id
    @NotNull
    private var uuid: Uuid? = null
    @Version
    private var version: Long = 0
    @NotNull
    @JvmField
    var ident: String? = null
    @NotNull
    @JvmField
    var content: String? = null
    @JvmField
    var filled: Instant? = null
    @JvmField
    var canceled: Instant? = null
    @JvmField
    var created: Instant? = null
    @Column(name = "missing_since")
    @JvmField
    var missingSince: Instant? = null
    @Column(length = 64)
    @JvmField
    var account: String? = null
    @ManyToOne
    @JoinColumn(name = "trade_id")
    @JvmField
    var trade: TradeDB? = null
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
        val dbeanOther = other as OrderDB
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

    fun getIdent(): String {
        return this._ebean_get_ident()
            ?: throw UninitializedPropertyAccessException("lateinit property ident has not been initialized")
    }

    fun setIdent(ident: String) {
        this._ebean_set_ident(ident)
    }

    protected fun _ebean_get_ident(): String? {
        this._ebean_intercept.preGetter(2)
        return this.ident
    }

    protected fun _ebean_set_ident(ident: String?) {
        this._ebean_intercept.preSetter(true, 2, this._ebean_get_ident(), ident)
        this.ident = ident
    }

    protected fun _ebean_getni_ident(): String? {
        return this.ident
    }

    protected fun _ebean_setni_ident(ident: String?) {
        this.ident = ident
        this._ebean_intercept.setLoadedProperty(2)
    }

    fun getContent(): String {
        return this._ebean_get_content()
            ?: throw UninitializedPropertyAccessException("lateinit property content has not been initialized")
    }

    fun setContent(content: String) {
        this._ebean_set_content(content)
    }

    protected fun _ebean_get_content(): String? {
        this._ebean_intercept.preGetter(3)
        return this.content
    }

    protected fun _ebean_set_content(content: String?) {
        this._ebean_intercept.preSetter(true, 3, this._ebean_get_content(), content)
        this.content = content
    }

    protected fun _ebean_getni_content(): String? {
        return this.content
    }

    protected fun _ebean_setni_content(content: String?) {
        this.content = content
        this._ebean_intercept.setLoadedProperty(3)
    }

    fun getFilled(): Instant? {
        return this._ebean_get_filled()
    }

    fun setFilled(filled: Instant?) {
        this._ebean_set_filled(filled)
    }

    protected fun _ebean_get_filled(): Instant? {
        this._ebean_intercept.preGetter(4)
        return this.filled
    }

    protected fun _ebean_set_filled(filled: Instant?) {
        this._ebean_intercept.preSetter(true, 4, this._ebean_get_filled(), filled)
        this.filled = filled
    }

    protected fun _ebean_getni_filled(): Instant? {
        return this.filled
    }

    protected fun _ebean_setni_filled(filled: Instant?) {
        this.filled = filled
        this._ebean_intercept.setLoadedProperty(4)
    }

    fun getCanceled(): Instant? {
        return this._ebean_get_canceled()
    }

    fun setCanceled(canceled: Instant?) {
        this._ebean_set_canceled(canceled)
    }

    protected fun _ebean_get_canceled(): Instant? {
        this._ebean_intercept.preGetter(5)
        return this.canceled
    }

    protected fun _ebean_set_canceled(canceled: Instant?) {
        this._ebean_intercept.preSetter(true, 5, this._ebean_get_canceled(), canceled)
        this.canceled = canceled
    }

    protected fun _ebean_getni_canceled(): Instant? {
        return this.canceled
    }

    protected fun _ebean_setni_canceled(canceled: Instant?) {
        this.canceled = canceled
        this._ebean_intercept.setLoadedProperty(5)
    }

    fun getCreated(): Instant? {
        return this._ebean_get_created()
    }

    fun setCreated(created: Instant?) {
        this._ebean_set_created(created)
    }

    protected fun _ebean_get_created(): Instant? {
        this._ebean_intercept.preGetter(6)
        return this.created
    }

    protected fun _ebean_set_created(created: Instant?) {
        this._ebean_intercept.preSetter(true, 6, this._ebean_get_created(), created)
        this.created = created
    }

    protected fun _ebean_getni_created(): Instant? {
        return this.created
    }

    protected fun _ebean_setni_created(created: Instant?) {
        this.created = created
        this._ebean_intercept.setLoadedProperty(6)
    }

    fun getMissingSince(): Instant? {
        return this._ebean_get_missingSince()
    }

    fun setMissingSince(missingSince: Instant?) {
        this._ebean_set_missingSince(missingSince)
    }

    protected fun _ebean_get_missingSince(): Instant? {
        this._ebean_intercept.preGetter(7)
        return this.missingSince
    }

    protected fun _ebean_set_missingSince(missingSince: Instant?) {
        this._ebean_intercept.preSetter(true, 7, this._ebean_get_missingSince(), missingSince)
        this.missingSince = missingSince
    }

    protected fun _ebean_getni_missingSince(): Instant? {
        return this.missingSince
    }

    protected fun _ebean_setni_missingSince(missingSince: Instant?) {
        this.missingSince = missingSince
        this._ebean_intercept.setLoadedProperty(7)
    }

    fun getAccount(): String? {
        return this._ebean_get_account()
    }

    fun setAccount(account: String?) {
        this._ebean_set_account(account)
    }

    protected fun _ebean_get_account(): String? {
        this._ebean_intercept.preGetter(8)
        return this.account
    }

    protected fun _ebean_set_account(account: String?) {
        this._ebean_intercept.preSetter(true, 8, this._ebean_get_account(), account)
        this.account = account
    }

    protected fun _ebean_getni_account(): String? {
        return this.account
    }

    protected fun _ebean_setni_account(account: String?) {
        this.account = account
        this._ebean_intercept.setLoadedProperty(8)
    }

    fun getTrade(): TradeDB? {
        return this._ebean_get_trade()
    }

    fun setTrade(trade: TradeDB?) {
        this._ebean_set_trade(trade)
    }

    protected fun _ebean_get_trade(): TradeDB? {
        this._ebean_intercept.preGetter(9)
        return this.trade
    }

    protected fun _ebean_set_trade(trade: TradeDB?) {
        this._ebean_intercept.preSetter(true, 9, this._ebean_get_trade(), trade)
        this.trade = trade
    }

    protected fun _ebean_getni_trade(): TradeDB? {
        return this.trade
    }

    protected fun _ebean_setni_trade(trade: TradeDB?) {
        this.trade = trade
        this._ebean_intercept.setLoadedProperty(9)
    }

    /**
     * Raw field read by property index, with no lazy load.
     */
    override fun _ebean_getField(n: Int): Any? {
        return when (n) {
            0 -> this.uuid
            1 -> this.version
            2 -> this.ident
            3 -> this.content
            4 -> this.filled
            5 -> this.canceled
            6 -> this.created
            7 -> this.missingSince
            8 -> this.account
            9 -> this.trade
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    override fun _ebean_getFieldIntercept(n: Int): Any? {
        return when (n) {
            0 -> this._ebean_get_uuid()
            1 -> this._ebean_get_version()
            2 -> this._ebean_get_ident()
            3 -> this._ebean_get_content()
            4 -> this._ebean_get_filled()
            5 -> this._ebean_get_canceled()
            6 -> this._ebean_get_created()
            7 -> this._ebean_get_missingSince()
            8 -> this._ebean_get_account()
            9 -> this._ebean_get_trade()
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
            2 -> this._ebean_setni_ident(value as String?)
            3 -> this._ebean_setni_content(value as String?)
            4 -> this._ebean_setni_filled(value as Instant?)
            5 -> this._ebean_setni_canceled(value as Instant?)
            6 -> this._ebean_setni_created(value as Instant?)
            7 -> this._ebean_setni_missingSince(value as Instant?)
            8 -> this._ebean_setni_account(value as String?)
            9 -> this._ebean_setni_trade(value as TradeDB?)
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
            2 -> this._ebean_set_ident(value as String?)
            3 -> this._ebean_set_content(value as String?)
            4 -> this._ebean_set_filled(value as Instant?)
            5 -> this._ebean_set_canceled(value as Instant?)
            6 -> this._ebean_set_created(value as Instant?)
            7 -> this._ebean_set_missingSince(value as Instant?)
            8 -> this._ebean_set_account(value as String?)
            9 -> this._ebean_set_trade(value as TradeDB?)
            else -> throw RuntimeException("Invalid index $n")
        }
    }

    override fun _ebean_setEmbeddedLoaded() {}
    override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
        return false
    }

    override fun _ebean_newInstance(): Any {
        return OrderDB()
    }

    // Builds a read-only instance; the argument only selects this constructor.
    protected constructor(ignore: EntityBean?) {
        this._ebean_intercept = InterceptReadOnly(this)
    }

    override fun _ebean_newInstanceReadOnly(): Any {
        return OrderDB(null)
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
        sb.add("ident", this.ident)
        sb.add("content", this.content)
        sb.add("filled", this.filled)
        sb.add("canceled", this.canceled)
        sb.add("created", this.created)
        sb.add("missingSince", this.missingSince)
        sb.add("account", this.account)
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
            "ident",
            "content",
            "filled",
            "canceled",
            "created",
            "missingSince",
            "account",
            "trade"
        )
    }
}
