/*
 * Maps one row of the symbol table to a JPA entity that Ebean tracks through an
 * EntityBeanIntercept. Each public getter or setter delegates to a matching _ebean_get_ or
 * _ebean_set_ method, which calls the intercept with the property's index before it touches the
 * backing field. The indexes 0 to 15 follow the order of _ebean_props and are shared by the
 * per-property hooks, by the index-based _ebean_getField and _ebean_setField tables, and by
 * setLoadedProperty. The ni variants read or write fields without the getter and setter hooks, and
 * the index table uses them to fill a bean, marking each written property as loaded. New instances
 * get a read-write intercept and a random id, the read-only constructor leaves id at zero, and
 * equality and hashing rest on the id alone.
 */
package com.weldenor.trading.lot.business.entity

import com.weldenor.trading.common.bignum.XBigNum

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
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToMany
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import jakarta.persistence.Version

import kotlin.random.Random
import kotlin.time.Instant

import kotlinx.datetime.LocalDate

@Entity
@Table(name = "symbol")
class SymbolDB : EntityBean {

  companion object {
    /**
     * Position in this array is the property index used throughout the class. For example
     * "multiplier" sits at 4, so preGetter(4), preSetter(true, 4, ...), setLoadedProperty(4) and
     * case 4 of each when table all refer to it. Inserting or reordering a name shifts every later
     * index and pairs the hooks with the wrong fields.
     */
    @JvmField
    val _ebean_props = arrayOf("id", "version", "symbol", "caption", "multiplier", "currency", "exchange", "lastTradingTimestamp", "expirationDate", "contractMonth", "symbolType", "underlying", "genericContainer", "primaryExchange", "exchanges", "symbolListen")
  }

  /**
   * Index 0. Reads go through preGetId rather than preGetter, and the public constructor fills it
   * with Random.nextLong(), so a fresh bean holds a random value instead of the Long default
   * before it is ever saved.
   */
  @Id
  private var id: Long = 0

  /**
   * JPA version column used for optimistic locking; index 1.
   */
  @Version
  private var version: Long = 0

  private var symbol: String? = null

  private var caption: String? = null

  /**
   * Index 4, held as XBigNum and nullable like the other scalar columns.
   */
  private var multiplier: XBigNum? = null

  private var currency: String? = null

  private var exchange: String? = null

  @Column(name = "last_trading_timestamp")
  private var lastTradingTimestamp: Instant? = null

  @Column(name = "expiration_date")
  private var expirationDate: LocalDate? = null

  @Column(name = "contract_month")
  private var contractMonth: LocalDate? = null

  /**
   * Stored as the enum constant's name, so renaming a SymbolType constant breaks reading rows that
   * still hold the old name.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "symbol_type")
  private var symbolType: SymbolType? = null

  /**
   * Self-reference to another SymbolDB row through underlying_id, declared lazy, so the referenced
   * symbol need not be loaded together with this one.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "underlying_id")
  private var underlying: SymbolDB? = null

  /**
   * Inverse side: the link is owned by the symbol property of GenericContainerDB, so setting only
   * this field does not change the stored relation.
   */
  @OneToOne(mappedBy = "symbol")
  private var genericContainer: GenericContainerDB? = null

  /**
   * Joined via primary_exchange_id and, with no fetch type given, eager by the JPA default for
   * many-to-one.
   */
  @ManyToOne
  @JoinColumn(name = "primary_exchange_id")
  private var primaryExchange: ExchangeDB? = null

  @OneToMany(mappedBy = "symbol")
  @JvmField
  var exchanges: List<ExchangeSymbolDB>? = null

  /**
   * Also a public field. Unlike exchanges, its getter never creates a list, so getSymbolListen
   * throws while this is null.
   */
  @JvmField
  var symbolListen: List<SymbolListItemDB>? = null

  /**
   * Assigned in both constructors and consulted by every intercepted accessor. It must be set
   * before any _ebean_set_ call, as the public constructor does before it assigns the id.
   */
  protected var _ebean_intercept: EntityBeanIntercept

  /**
   * This is kotlin.jvm.Transient, so the JVM field is left out of Java serialization.
   */
  @Transient
  @Suppress("unused")
  protected var _ebean_identity: Any? = null

  /**
   * Creates the intercept first and then sets a random id through the intercepted setter, so the
   * id assignment passes through preSetter just like a caller's write.
   */
  constructor() {
    this._ebean_intercept = InterceptReadWrite(this)
    this._ebean_set_id(Random.nextLong())
  }

  /**
   * The public accessors are thin wrappers. Every read and write goes through the intercepted
   * _ebean_ method for that property, so the intercept's hooks for the property index run on each
   * call.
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

  fun getSymbol(): String? {
    return _ebean_get_symbol()
  }

  fun setSymbol(value: String?) {
    _ebean_set_symbol(value)
  }

  fun getCaption(): String? {
    return _ebean_get_caption()
  }

  fun setCaption(value: String?) {
    _ebean_set_caption(value)
  }

  fun getMultiplier(): XBigNum? {
    return _ebean_get_multiplier()
  }

  fun setMultiplier(value: XBigNum?) {
    _ebean_set_multiplier(value)
  }

  fun getCurrency(): String? {
    return _ebean_get_currency()
  }

  fun setCurrency(value: String?) {
    _ebean_set_currency(value)
  }

  fun getExchange(): String? {
    return _ebean_get_exchange()
  }

  fun setExchange(value: String?) {
    _ebean_set_exchange(value)
  }

  fun getLastTradingTimestamp(): Instant? {
    return _ebean_get_lastTradingTimestamp()
  }

  fun setLastTradingTimestamp(value: Instant?) {
    _ebean_set_lastTradingTimestamp(value)
  }

  fun getExpirationDate(): LocalDate? {
    return _ebean_get_expirationDate()
  }

  fun setExpirationDate(value: LocalDate?) {
    _ebean_set_expirationDate(value)
  }

  fun getContractMonth(): LocalDate? {
    return _ebean_get_contractMonth()
  }

  fun setContractMonth(value: LocalDate?) {
    _ebean_set_contractMonth(value)
  }

  fun getSymbolType(): SymbolType? {
    return _ebean_get_symbolType()
  }

  fun setSymbolType(value: SymbolType?) {
    _ebean_set_symbolType(value)
  }

  fun getUnderlying(): SymbolDB? {
    return _ebean_get_underlying()
  }

  fun setUnderlying(value: SymbolDB?) {
    _ebean_set_underlying(value)
  }

  fun getGenericContainer(): GenericContainerDB? {
    return _ebean_get_genericContainer()
  }

  fun setGenericContainer(value: GenericContainerDB?) {
    _ebean_set_genericContainer(value)
  }

  fun getPrimaryExchange(): ExchangeDB? {
    return _ebean_get_primaryExchange()
  }

  fun setPrimaryExchange(value: ExchangeDB?) {
    _ebean_set_primaryExchange(value)
  }

  /**
   * The return type is non-null over a nullable field. Because _ebean_get_exchanges replaces null
   * with a new BeanList, the throw branch is reached only if that method returns null.
   */
  fun getExchanges(): List<ExchangeSymbolDB> {
    return _ebean_get_exchanges() ?: throw UninitializedPropertyAccessException("lateinit property exchanges has not been initialized")
  }

  fun setExchanges(value: List<ExchangeSymbolDB>) {
    _ebean_set_exchanges(value)
  }

  /**
   * Here the helper returns the field as it is, so a bean whose symbolListen was never set or
   * loaded throws UninitializedPropertyAccessException on this call.
   */
  fun getSymbolListen(): List<SymbolListItemDB> {
    return _ebean_get_symbolListen() ?: throw UninitializedPropertyAccessException("lateinit property symbolListen has not been initialized")
  }

  fun setSymbolListen(value: List<SymbolListItemDB>) {
    _ebean_set_symbolListen(value)
  }

  /**
   * Identity is the id alone, read through the intercepted getter. Two beans of exactly the same
   * class with equal ids are equal whatever their other fields hold, and a subclass instance is
   * never equal to a SymbolDB because javaClass must match.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as SymbolDB
    return this._ebean_get_id() == other._ebean_get_id()
  }

  /**
   * Follows the id, so calling setId on a bean already stored in a hash-based set or map leaves it
   * filed under the old hash.
   */
  override fun hashCode(): Int {
    return this._ebean_get_id().hashCode()
  }

  /**
   * Returns the shared companion array itself, so a caller that writes into it changes the names
   * for every SymbolDB.
   */
  override fun _ebean_getPropertyNames(): Array<String> {
    return _ebean_props
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for any pos outside 0 to 15.
   */
  override fun _ebean_getPropertyName(pos: Int): String {
    return _ebean_props[pos]
  }

  /**
   * Returns the field directly, without the null check done by _ebean_intercept().
   */
  override fun _ebean_getIntercept(): EntityBeanIntercept {
    return this._ebean_intercept
  }

  /**
   * Returns the intercept, creating a read-write one if the field is null.
   */
  override fun _ebean_intercept(): EntityBeanIntercept {
    if (this._ebean_intercept == null) {
      this._ebean_intercept = InterceptReadWrite(this)
    }
    return this._ebean_intercept
  }

  protected open fun _ebean_get_id(): Long {
    this._ebean_intercept.preGetId()
    return this.id
  }

  /**
   * Passes false as the first preSetter argument, while the scalar setters pass true. It also
   * takes the old value from the field directly rather than through the intercepted getter.
   */
  protected open fun _ebean_set_id(newValue: Long) {
    this._ebean_intercept.preSetter(false, 0, this.id, newValue)
    this.id = newValue
  }

  /**
   * Reads the field without any intercept call.
   */
  protected open fun _ebean_getni_id(): Long {
    return this.id
  }

  /**
   * Writes without preSetter, so no change is recorded, then marks index 0 as loaded.
   * _ebean_setField uses this path.
   */
  protected open fun _ebean_setni_id(_newValue: Long) {
    this.id = _newValue
    this._ebean_intercept.setLoadedProperty(0)
  }

  protected open fun _ebean_get_version(): Long {
    this._ebean_intercept.preGetter(1)
    return this.version
  }

  /**
   * Fetches the old value through _ebean_get_version, so preGetter(1) runs before preSetter
   * receives it. The remaining scalar and reference setters follow this same pattern with their
   * own index.
   */
  protected open fun _ebean_set_version(newValue: Long) {
    this._ebean_intercept.preSetter(true, 1, _ebean_get_version(), newValue)
    this.version = newValue
  }

  protected open fun _ebean_getni_version(): Long {
    return this.version
  }

  protected open fun _ebean_setni_version(_newValue: Long) {
    this.version = _newValue
    this._ebean_intercept.setLoadedProperty(1)
  }

  protected open fun _ebean_get_symbol(): String? {
    this._ebean_intercept.preGetter(2)
    return this.symbol
  }

  protected open fun _ebean_set_symbol(newValue: String?) {
    this._ebean_intercept.preSetter(true, 2, _ebean_get_symbol(), newValue)
    this.symbol = newValue
  }

  protected open fun _ebean_getni_symbol(): String? {
    return this.symbol
  }

  protected open fun _ebean_setni_symbol(_newValue: String?) {
    this.symbol = _newValue
    this._ebean_intercept.setLoadedProperty(2)
  }

  protected open fun _ebean_get_caption(): String? {
    this._ebean_intercept.preGetter(3)
    return this.caption
  }

  protected open fun _ebean_set_caption(newValue: String?) {
    this._ebean_intercept.preSetter(true, 3, _ebean_get_caption(), newValue)
    this.caption = newValue
  }

  protected open fun _ebean_getni_caption(): String? {
    return this.caption
  }

  protected open fun _ebean_setni_caption(_newValue: String?) {
    this.caption = _newValue
    this._ebean_intercept.setLoadedProperty(3)
  }

  protected open fun _ebean_get_multiplier(): XBigNum? {
    this._ebean_intercept.preGetter(4)
    return this.multiplier
  }

  protected open fun _ebean_set_multiplier(newValue: XBigNum?) {
    this._ebean_intercept.preSetter(true, 4, _ebean_get_multiplier(), newValue)
    this.multiplier = newValue
  }

  protected open fun _ebean_getni_multiplier(): XBigNum? {
    return this.multiplier
  }

  protected open fun _ebean_setni_multiplier(_newValue: XBigNum?) {
    this.multiplier = _newValue
    this._ebean_intercept.setLoadedProperty(4)
  }

  protected open fun _ebean_get_currency(): String? {
    this._ebean_intercept.preGetter(5)
    return this.currency
  }

  protected open fun _ebean_set_currency(newValue: String?) {
    this._ebean_intercept.preSetter(true, 5, _ebean_get_currency(), newValue)
    this.currency = newValue
  }

  protected open fun _ebean_getni_currency(): String? {
    return this.currency
  }

  protected open fun _ebean_setni_currency(_newValue: String?) {
    this.currency = _newValue
    this._ebean_intercept.setLoadedProperty(5)
  }

  protected open fun _ebean_get_exchange(): String? {
    this._ebean_intercept.preGetter(6)
    return this.exchange
  }

  protected open fun _ebean_set_exchange(newValue: String?) {
    this._ebean_intercept.preSetter(true, 6, _ebean_get_exchange(), newValue)
    this.exchange = newValue
  }

  protected open fun _ebean_getni_exchange(): String? {
    return this.exchange
  }

  protected open fun _ebean_setni_exchange(_newValue: String?) {
    this.exchange = _newValue
    this._ebean_intercept.setLoadedProperty(6)
  }

  protected open fun _ebean_get_lastTradingTimestamp(): Instant? {
    this._ebean_intercept.preGetter(7)
    return this.lastTradingTimestamp
  }

  protected open fun _ebean_set_lastTradingTimestamp(newValue: Instant?) {
    this._ebean_intercept.preSetter(true, 7, _ebean_get_lastTradingTimestamp(), newValue)
    this.lastTradingTimestamp = newValue
  }

  protected open fun _ebean_getni_lastTradingTimestamp(): Instant? {
    return this.lastTradingTimestamp
  }

  protected open fun _ebean_setni_lastTradingTimestamp(_newValue: Instant?) {
    this.lastTradingTimestamp = _newValue
    this._ebean_intercept.setLoadedProperty(7)
  }

  protected open fun _ebean_get_expirationDate(): LocalDate? {
    this._ebean_intercept.preGetter(8)
    return this.expirationDate
  }

  protected open fun _ebean_set_expirationDate(newValue: LocalDate?) {
    this._ebean_intercept.preSetter(true, 8, _ebean_get_expirationDate(), newValue)
    this.expirationDate = newValue
  }

  protected open fun _ebean_getni_expirationDate(): LocalDate? {
    return this.expirationDate
  }

  protected open fun _ebean_setni_expirationDate(_newValue: LocalDate?) {
    this.expirationDate = _newValue
    this._ebean_intercept.setLoadedProperty(8)
  }

  protected open fun _ebean_get_contractMonth(): LocalDate? {
    this._ebean_intercept.preGetter(9)
    return this.contractMonth
  }

  protected open fun _ebean_set_contractMonth(newValue: LocalDate?) {
    this._ebean_intercept.preSetter(true, 9, _ebean_get_contractMonth(), newValue)
    this.contractMonth = newValue
  }

  protected open fun _ebean_getni_contractMonth(): LocalDate? {
    return this.contractMonth
  }

  protected open fun _ebean_setni_contractMonth(_newValue: LocalDate?) {
    this.contractMonth = _newValue
    this._ebean_intercept.setLoadedProperty(9)
  }

  protected open fun _ebean_get_symbolType(): SymbolType? {
    this._ebean_intercept.preGetter(10)
    return this.symbolType
  }

  protected open fun _ebean_set_symbolType(newValue: SymbolType?) {
    this._ebean_intercept.preSetter(true, 10, _ebean_get_symbolType(), newValue)
    this.symbolType = newValue
  }

  protected open fun _ebean_getni_symbolType(): SymbolType? {
    return this.symbolType
  }

  protected open fun _ebean_setni_symbolType(_newValue: SymbolType?) {
    this.symbolType = _newValue
    this._ebean_intercept.setLoadedProperty(10)
  }

  protected open fun _ebean_get_underlying(): SymbolDB? {
    this._ebean_intercept.preGetter(11)
    return this.underlying
  }

  protected open fun _ebean_set_underlying(newValue: SymbolDB?) {
    this._ebean_intercept.preSetter(true, 11, _ebean_get_underlying(), newValue)
    this.underlying = newValue
  }

  protected open fun _ebean_getni_underlying(): SymbolDB? {
    return this.underlying
  }

  protected open fun _ebean_setni_underlying(_newValue: SymbolDB?) {
    this.underlying = _newValue
    this._ebean_intercept.setLoadedProperty(11)
  }

  protected open fun _ebean_get_genericContainer(): GenericContainerDB? {
    this._ebean_intercept.preGetter(12)
    return this.genericContainer
  }

  protected open fun _ebean_set_genericContainer(newValue: GenericContainerDB?) {
    this._ebean_intercept.preSetter(true, 12, _ebean_get_genericContainer(), newValue)
    this.genericContainer = newValue
  }

  protected open fun _ebean_getni_genericContainer(): GenericContainerDB? {
    return this.genericContainer
  }

  protected open fun _ebean_setni_genericContainer(_newValue: GenericContainerDB?) {
    this.genericContainer = _newValue
    this._ebean_intercept.setLoadedProperty(12)
  }

  protected open fun _ebean_get_primaryExchange(): ExchangeDB? {
    this._ebean_intercept.preGetter(13)
    return this.primaryExchange
  }

  protected open fun _ebean_set_primaryExchange(newValue: ExchangeDB?) {
    this._ebean_intercept.preSetter(true, 13, _ebean_get_primaryExchange(), newValue)
    this.primaryExchange = newValue
  }

  protected open fun _ebean_getni_primaryExchange(): ExchangeDB? {
    return this.primaryExchange
  }

  protected open fun _ebean_setni_primaryExchange(_newValue: ExchangeDB?) {
    this.primaryExchange = _newValue
    this._ebean_intercept.setLoadedProperty(13)
  }

  /**
   * Replaces a null list with an empty BeanList and reports it through initialisedMany(14) before
   * returning, so callers of this getter always receive a list.
   */
  protected open fun _ebean_get_exchanges(): List<ExchangeSymbolDB>? {
    this._ebean_intercept.preGetter(14)
    if (this.exchanges == null) {
      this.exchanges = BeanList()
      this._ebean_intercept.initialisedMany(14)
    }
    return this.exchanges
  }

  /**
   * Uses preSetterMany and passes the raw field as the old value instead of calling the
   * intercepted getter, so setting the list does not first create an empty BeanList.
   */
  protected open fun _ebean_set_exchanges(newValue: List<ExchangeSymbolDB>?) {
    this._ebean_intercept.preSetterMany(false, 14, this.exchanges, newValue)
    this.exchanges = newValue
  }

  protected open fun _ebean_getni_exchanges(): List<ExchangeSymbolDB>? {
    return this.exchanges
  }

  protected open fun _ebean_setni_exchanges(_newValue: List<ExchangeSymbolDB>?) {
    this.exchanges = _newValue
    this._ebean_intercept.setLoadedProperty(14)
  }

  /**
   * Unlike index 14, this returns null untouched, and its setter uses plain preSetter with the
   * intercepted getter.
   */
  protected open fun _ebean_get_symbolListen(): List<SymbolListItemDB>? {
    this._ebean_intercept.preGetter(15)
    return this.symbolListen
  }

  protected open fun _ebean_set_symbolListen(newValue: List<SymbolListItemDB>?) {
    this._ebean_intercept.preSetter(true, 15, _ebean_get_symbolListen(), newValue)
    this.symbolListen = newValue
  }

  protected open fun _ebean_getni_symbolListen(): List<SymbolListItemDB>? {
    return this.symbolListen
  }

  protected open fun _ebean_setni_symbolListen(_newValue: List<SymbolListItemDB>?) {
    this.symbolListen = _newValue
    this._ebean_intercept.setLoadedProperty(15)
  }

  /**
   * Raw read by index with no hooks. Index 14 can return null here where _ebean_getFieldIntercept
   * would create a BeanList, and any index outside 0 to 15 throws RuntimeException.
   */
  override fun _ebean_getField(index: Int): Any? {
    when (index) {
      0 -> return this.id
      1 -> return this.version
      2 -> return this.symbol
      3 -> return this.caption
      4 -> return this.multiplier
      5 -> return this.currency
      6 -> return this.exchange
      7 -> return this.lastTradingTimestamp
      8 -> return this.expirationDate
      9 -> return this.contractMonth
      10 -> return this.symbolType
      11 -> return this.underlying
      12 -> return this.genericContainer
      13 -> return this.primaryExchange
      14 -> return this.exchanges
      15 -> return this.symbolListen
      else -> throw RuntimeException("Invalid index ${index}")
    }
  }

  /**
   * Same table read through the intercepted getters, so reading by index runs preGetter or
   * preGetId exactly as the public getter would.
   */
  override fun _ebean_getFieldIntercept(index: Int): Any? {
    when (index) {
      0 -> return this._ebean_get_id()
      1 -> return this._ebean_get_version()
      2 -> return this._ebean_get_symbol()
      3 -> return this._ebean_get_caption()
      4 -> return this._ebean_get_multiplier()
      5 -> return this._ebean_get_currency()
      6 -> return this._ebean_get_exchange()
      7 -> return this._ebean_get_lastTradingTimestamp()
      8 -> return this._ebean_get_expirationDate()
      9 -> return this._ebean_get_contractMonth()
      10 -> return this._ebean_get_symbolType()
      11 -> return this._ebean_get_underlying()
      12 -> return this._ebean_get_genericContainer()
      13 -> return this._ebean_get_primaryExchange()
      14 -> return this._ebean_get_exchanges()
      15 -> return this._ebean_get_symbolListen()
      else -> throw RuntimeException("Invalid index ${index}")
    }
  }

  /**
   * Fills fields through the ni setters, marking each index loaded without recording a change.
   * List casts are unchecked, so a wrong element type shows up only when an element is used. A
   * null for index 0 or 1 fails the cast to non-null Long.
   */
  override fun _ebean_setField(index: Int, o: Any?) {
    when (index) {
      0 -> this._ebean_setni_id(o as Long)
      1 -> this._ebean_setni_version(o as Long)
      2 -> this._ebean_setni_symbol(o as String?)
      3 -> this._ebean_setni_caption(o as String?)
      4 -> this._ebean_setni_multiplier(o as XBigNum?)
      5 -> this._ebean_setni_currency(o as String?)
      6 -> this._ebean_setni_exchange(o as String?)
      7 -> this._ebean_setni_lastTradingTimestamp(o as Instant?)
      8 -> this._ebean_setni_expirationDate(o as LocalDate?)
      9 -> this._ebean_setni_contractMonth(o as LocalDate?)
      10 -> this._ebean_setni_symbolType(o as SymbolType?)
      11 -> this._ebean_setni_underlying(o as SymbolDB?)
      12 -> this._ebean_setni_genericContainer(o as GenericContainerDB?)
      13 -> this._ebean_setni_primaryExchange(o as ExchangeDB?)
      14 -> this._ebean_setni_exchanges(o as List<ExchangeSymbolDB>?)
      15 -> this._ebean_setni_symbolListen(o as List<SymbolListItemDB>?)
      else -> throw RuntimeException("Invalid index ${index}")
    }
  }

  /**
   * Uses the same casts but goes through the intercepted setters, so preSetter or preSetterMany
   * records each write as a change.
   */
  override fun _ebean_setFieldIntercept(index: Int, o: Any?) {
    when (index) {
      0 -> this._ebean_set_id(o as Long)
      1 -> this._ebean_set_version(o as Long)
      2 -> this._ebean_set_symbol(o as String?)
      3 -> this._ebean_set_caption(o as String?)
      4 -> this._ebean_set_multiplier(o as XBigNum?)
      5 -> this._ebean_set_currency(o as String?)
      6 -> this._ebean_set_exchange(o as String?)
      7 -> this._ebean_set_lastTradingTimestamp(o as Instant?)
      8 -> this._ebean_set_expirationDate(o as LocalDate?)
      9 -> this._ebean_set_contractMonth(o as LocalDate?)
      10 -> this._ebean_set_symbolType(o as SymbolType?)
      11 -> this._ebean_set_underlying(o as SymbolDB?)
      12 -> this._ebean_set_genericContainer(o as GenericContainerDB?)
      13 -> this._ebean_set_primaryExchange(o as ExchangeDB?)
      14 -> this._ebean_set_exchanges(o as List<ExchangeSymbolDB>?)
      15 -> this._ebean_set_symbolListen(o as List<SymbolListItemDB>?)
      else -> throw RuntimeException("Invalid index ${index}")
    }
  }

  /**
   * The class has no embedded properties, so there is nothing to mark, and nothing embedded can be
   * new or dirty.
   */
  override fun _ebean_setEmbeddedLoaded() {}

  override fun _ebean_isEmbeddedNewOrDirty(): Boolean {
    return false
  }

  /**
   * Goes through the public constructor, so each new instance gets a read-write intercept and its
   * own random id.
   */
  override fun _ebean_newInstance(): Any {
    return SymbolDB()
  }

  /**
   * The parameter only selects this overload. This path installs InterceptReadOnly and assigns no
   * id, leaving it at 0.
   */
  protected constructor(ignore: EntityBean?) {
    this._ebean_intercept = InterceptReadOnly(this)
  }

  override fun _ebean_newInstanceReadOnly(): Any {
    return SymbolDB(null as EntityBean?)
  }

  override fun toString(): String {
    val sb = ToStringBuilder()
    this.toString(sb)
    return sb.toString()
  }

  /**
   * Reads backing fields directly rather than through getters, so printing runs no intercept
   * hooks. An unset exchanges prints as null because no BeanList is created here, and the output
   * order, with symbolListen before version, differs from the index order.
   */
  override fun toString(sb: ToStringBuilder) {
    sb.start(this)
    sb.add("id", id)
    sb.add("symbol", symbol)
    sb.add("caption", caption)
    sb.add("multiplier", multiplier)
    sb.add("currency", currency)
    sb.add("exchange", exchange)
    sb.add("lastTradingTimestamp", lastTradingTimestamp)
    sb.add("expirationDate", expirationDate)
    sb.add("contractMonth", contractMonth)
    sb.add("symbolType", symbolType)
    sb.add("symbolListen", symbolListen)
    sb.add("version", version)
    sb.add("underlying", underlying)
    sb.add("genericContainer", genericContainer)
    sb.add("primaryExchange", primaryExchange)
    sb.add("exchanges", exchanges)
    sb.end()
  }
}
