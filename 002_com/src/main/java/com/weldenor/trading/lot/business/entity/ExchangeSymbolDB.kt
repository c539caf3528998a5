/*
 * Maps one row of the exchange_symbol table, which links an ExchangeDB to a SymbolDB and has an
 * optional back-reference to a GenericContainerDB. The public getters and setters call the
 * _ebean_get_/_ebean_set_ helpers. These notify the shared intercept object before each read or
 * write. Each property is addressed by an index from 0 to 4, and that index must match its
 * position in _ebean_props. The getni/setni helpers skip those pre-calls, and setni records the
 * property as loaded. Each constructor assigns the intercept before any accessor can run.
 */
package com.weldenor.trading.lot.business.entity

import io.ebean.bean.EntityBean
import io.ebean.bean.InterceptReadOnly
import io.ebean.bean.InterceptReadWrite
import io.ebean.bean.ToStringBuilder

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random

import org.jetbrains.annotations.Nullable

@Entity
@Table(name = "exchange_symbol")
class ExchangeSymbolDB : io.ebean.bean.EntityBean {

  /**
   * Creates a new bean with a random id.
   */
  constructor() : super() {
    // The intercept must exist before the next line, because _ebean_set_id calls preSetter on it
    // and reading an unassigned lateinit field throws.
    this._ebean_intercept = InterceptReadWrite(this)
    // New beans get a random signed 64-bit id, so equals and hashCode already have a value before
    // the bean is saved.
    this._ebean_set_id(Random.nextLong())
  }

  /**
   * Creates a read-only bean.
   */
  protected constructor(ignore: EntityBean?) : super() {
    // Gets a read-only intercept and sets no id, so id stays 0.
    this._ebean_intercept = InterceptReadOnly(this)
  }

  @Id
  private var id: Long = 0

  @Version
  private var version: Long = 0

  /**
   * Writing this public field directly skips the preSetter notification that setExchange sends.
   */
  @ManyToOne
  @JoinColumn(name = "exchange_id")
  @kotlin.jvm.JvmField
  var exchange: ExchangeDB? = null

  @ManyToOne
  @JoinColumn(name = "symbol_id")
  @kotlin.jvm.JvmField
  var symbol: SymbolDB? = null

  /**
   * Filled from the exchangeSymbol side of GenericContainerDB, and may stay null.
   */
  @Nullable
  @OneToOne(mappedBy = "exchangeSymbol")
  private var genericContainer: GenericContainerDB? = null

  fun getId(): kotlin.Long {
    return _ebean_get_id()
  }

  fun setId(id: kotlin.Long) {
    _ebean_set_id(id)
  }

  fun getVersion(): kotlin.Long {
    return _ebean_get_version()
  }

  fun setVersion(version: kotlin.Long) {
    _ebean_set_version(version)
  }

  /**
   * A null exchange throws as an unset lateinit property would, so callers get a non-null
   * ExchangeDB or an exception.
   */
  fun getExchange(): ExchangeDB {
    return _ebean_get_exchange()
      ?: throw UninitializedPropertyAccessException("lateinit property exchange has not been initialized")
  }

  fun setExchange(exchange: ExchangeDB) {
    _ebean_set_exchange(exchange)
  }

  fun getSymbol(): SymbolDB {
    return _ebean_get_symbol()
      ?: throw UninitializedPropertyAccessException("lateinit property symbol has not been initialized")
  }

  fun setSymbol(symbol: SymbolDB) {
    _ebean_set_symbol(symbol)
  }

  fun getGenericContainer(): GenericContainerDB? {
    return _ebean_get_genericContainer()
  }

  fun setGenericContainer(genericContainer: GenericContainerDB?) {
    _ebean_set_genericContainer(genericContainer)
  }

  /**
   * Equality uses only the id and requires the exact same class. For example, two beans with id 42
   * are equal even if their exchange or symbol differ.
   */
  override fun equals(other: kotlin.Any?): Boolean {
    if (this === other) return true
    if (other == null || this::class != other::class) return false
    other as ExchangeSymbolDB
    return (this._ebean_get_id() == other._ebean_get_id())
  }

  override fun hashCode(): kotlin.Int {
    return _ebean_get_id().hashCode()
  }

  override fun _ebean_getPropertyNames(): kotlin.Array<kotlin.String> {
    return _ebean_props
  }

  override fun _ebean_getPropertyName(pos: kotlin.Int): kotlin.String {
    return _ebean_props[pos]
  }

  override fun _ebean_getIntercept(): io.ebean.bean.EntityBeanIntercept {
    return _ebean_intercept
  }

  /**
   * Creates a read-write intercept if none is assigned yet, so this accessor never throws on an
   * unset field.
   */
  override fun _ebean_intercept(): io.ebean.bean.EntityBeanIntercept {
    if (!this::_ebean_intercept.isInitialized) {
      _ebean_intercept = io.ebean.bean.InterceptReadWrite(this)
    }
    return _ebean_intercept
  }

  protected fun _ebean_get_id(): kotlin.Long {
    // The id uses preGetId, while the other properties call preGetter with their index.
    _ebean_intercept.preGetId()
    return this.id
  }
  protected fun _ebean_set_id(newValue : kotlin.Long) {
    // Only the id passes false as the first preSetter argument, and it passes the raw old value
    // instead of reading it through an intercepted getter.
    _ebean_intercept.preSetter(false, 0, this.id, newValue)
    this.id = newValue
  }
  protected fun _ebean_getni_id(): kotlin.Long {
    return this.id
  }
  /**
   * Sets the value without any preSetter call and then marks index 0 as loaded.
   */
  protected fun _ebean_setni_id(_newValue: kotlin.Long) {
    this.id = _newValue
    _ebean_intercept.setLoadedProperty(0)
  }

  protected fun _ebean_get_version(): kotlin.Long {
    _ebean_intercept.preGetter(1)
    return this.version
  }
  protected fun _ebean_set_version(newValue : kotlin.Long) {
    // The old value is read through _ebean_get_version, so every intercepted set first runs
    // preGetter(1).
    _ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
    this.version = newValue
  }
  protected fun _ebean_getni_version(): kotlin.Long {
    return this.version
  }
  protected fun _ebean_setni_version(_newValue: kotlin.Long) {
    this.version = _newValue
    _ebean_intercept.setLoadedProperty(1)
  }

  protected fun _ebean_get_exchange(): ExchangeDB? {
    _ebean_intercept.preGetter(2)
    return this.exchange
  }
  protected fun _ebean_set_exchange(newValue : ExchangeDB?) {
    _ebean_intercept.preSetter(true, 2, _ebean_get_exchange(), newValue)
    this.exchange = newValue
  }
  protected fun _ebean_getni_exchange(): ExchangeDB? {
    return this.exchange
  }
  protected fun _ebean_setni_exchange(_newValue: ExchangeDB?) {
    this.exchange = _newValue
    _ebean_intercept.setLoadedProperty(2)
  }

  protected fun _ebean_get_symbol(): SymbolDB? {
    _ebean_intercept.preGetter(3)
    return this.symbol
  }
  protected fun _ebean_set_symbol(newValue : SymbolDB?) {
    _ebean_intercept.preSetter(true, 3, _ebean_get_symbol(), newValue)
    this.symbol = newValue
  }
  protected fun _ebean_getni_symbol(): SymbolDB? {
    return this.symbol
  }
  protected fun _ebean_setni_symbol(_newValue: SymbolDB?) {
    this.symbol = _newValue
    _ebean_intercept.setLoadedProperty(3)
  }

  protected fun _ebean_get_genericContainer(): GenericContainerDB? {
    _ebean_intercept.preGetter(4)
    return this.genericContainer
  }
  protected fun _ebean_set_genericContainer(newValue : GenericContainerDB?) {
    _ebean_intercept.preSetter(true, 4, _ebean_get_genericContainer(), newValue)
    this.genericContainer = newValue
  }
  protected fun _ebean_getni_genericContainer(): GenericContainerDB? {
    return this.genericContainer
  }
  protected fun _ebean_setni_genericContainer(_newValue: GenericContainerDB?) {
    this.genericContainer = _newValue
    _ebean_intercept.setLoadedProperty(4)
  }

  /**
   * Returns raw field values by index without calling the intercept. Any index other than 0 to 4
   * throws.
   */
  override fun _ebean_getField(_ebean_id: kotlin.Int) : kotlin.Any? {
    return when(_ebean_id) {
      0 -> this.id
      1 -> this.version
      2 -> this.exchange
      3 -> this.symbol
      4 -> this.genericContainer
      else -> throw RuntimeException("Invalid index " + _ebean_id)
    }
  }


  /**
   * Same index mapping as _ebean_getField, but reads through the intercepted getters.
   */
  override fun _ebean_getFieldIntercept(_ebean_id: kotlin.Int) : kotlin.Any? {
    return when(_ebean_id) {
      0 -> _ebean_get_id()
      1 -> _ebean_get_version()
      2 -> _ebean_get_exchange()
      3 -> _ebean_get_symbol()
      4 -> _ebean_get_genericContainer()
      else -> throw RuntimeException("Invalid index " + _ebean_id)
    }
  }

  /**
   * Writes through the setni helpers, so each value is marked loaded without a preSetter call. A
   * value of the wrong type fails the cast and throws.
   */
  override fun _ebean_setField(_ebean_id: kotlin.Int, _ebean_v: kotlin.Any?) {
    when(_ebean_id) {
      0 -> _ebean_setni_id(_ebean_v as kotlin.Long)
      1 -> _ebean_setni_version(_ebean_v as kotlin.Long)
      2 -> _ebean_setni_exchange(_ebean_v as ExchangeDB?)
      3 -> _ebean_setni_symbol(_ebean_v as SymbolDB?)
      4 -> _ebean_setni_genericContainer(_ebean_v as GenericContainerDB?)
      else -> throw RuntimeException("Invalid index " + _ebean_id)
    }
  }

  /**
   * Writes through the intercepted setters, so preSetter sees the old and new values.
   */
  override fun _ebean_setFieldIntercept(_ebean_id: kotlin.Int, _ebean_v: kotlin.Any?) {
    when(_ebean_id) {
      0 -> _ebean_set_id(_ebean_v as kotlin.Long)
      1 -> _ebean_set_version(_ebean_v as kotlin.Long)
      2 -> _ebean_set_exchange(_ebean_v as ExchangeDB?)
      3 -> _ebean_set_symbol(_ebean_v as SymbolDB?)
      4 -> _ebean_set_genericContainer(_ebean_v as GenericContainerDB?)
      else -> throw RuntimeException("Invalid index " + _ebean_id)
    }
  }

  /**
   * The bean has no embedded properties, so there is nothing to mark.
   */
  override fun _ebean_setEmbeddedLoaded() {
  }

  override fun _ebean_isEmbeddedNewOrDirty(): kotlin.Boolean {
    return false
  }

  /**
   * Builds through the public constructor, so the copy gets a read-write intercept and a new
   * random id.
   */
  override fun _ebean_newInstance(): kotlin.Any {
    return ExchangeSymbolDB()
  }

  /**
   * The null argument only selects the protected read-only constructor.
   */
  override fun _ebean_newInstanceReadOnly(): kotlin.Any {
    return ExchangeSymbolDB(null)
  }

  override fun toString(): kotlin.String {
    val sb = ToStringBuilder()
    toString(sb)
    return sb.toString()
  }

  /**
   * Reads the raw fields, so building the string never calls preGetter.
   */
  override fun toString(sb: ToStringBuilder) {
    sb.start(this)
    sb.add("id", this.id)
    sb.add("version", this.version)
    sb.add("exchange", this.exchange)
    sb.add("symbol", this.symbol)
    sb.add("genericContainer", this.genericContainer)
    sb.end()
  }

  companion object {
    @kotlin.jvm.JvmField
    var _ebean_props: Array<kotlin.String> = arrayOf(
        "id",
        "version",
        "exchange",
        "symbol",
        "genericContainer"
        )
  }

  @kotlin.jvm.Transient
  protected var _ebean_identity: Any? = null
  /**
   * Every accessor dereferences this field, so it must be set first.
   */
  protected lateinit var _ebean_intercept: io.ebean.bean.EntityBeanIntercept

}
