package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.GenericValueDB

import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PInteger
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

import java.util.function.Consumer

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QGenericValueDB : QueryBean<GenericValueDB, QGenericValueDB> {
  var uuid: PScalarComparable<QGenericValueDB, Uuid>
    get() = _uuid()
    set(value) {
      _uuid = value
    }
  private var _uuid: PScalarComparable<QGenericValueDB, Uuid>? = null
  
  var version: PLong<QGenericValueDB>
    get() = _version()
    set(value) {
      _version = value
    }
  private var _version: PLong<QGenericValueDB>? = null
  
  var context: PString<QGenericValueDB>
    get() = _context()
    set(value) {
      _context = value
    }
  private var _context: PString<QGenericValueDB>? = null
  
  var key: PString<QGenericValueDB>
    get() = _key()
    set(value) {
      _key = value
    }
  private var _key: PString<QGenericValueDB>? = null
  
  var booleanValue: PBoolean<QGenericValueDB>
    get() = _booleanValue()
    set(value) {
      _booleanValue = value
    }
  private var _booleanValue: PBoolean<QGenericValueDB>? = null
  
  var decimalValue: PScalarComparable<QGenericValueDB, XBigNum>
    get() = _decimalValue()
    set(value) {
      _decimalValue = value
    }
  private var _decimalValue: PScalarComparable<QGenericValueDB, XBigNum>? = null
  
  var intValue: PInteger<QGenericValueDB>
    get() = _intValue()
    set(value) {
      _intValue = value
    }
  private var _intValue: PInteger<QGenericValueDB>? = null
  
  var longValue: PLong<QGenericValueDB>
    get() = _longValue()
    set(value) {
      _longValue = value
    }
  private var _longValue: PLong<QGenericValueDB>? = null
  
  var stringValue: PString<QGenericValueDB>
    get() = _stringValue()
    set(value) {
      _stringValue = value
    }
  private var _stringValue: PString<QGenericValueDB>? = null
  
  var localDate: PScalarComparable<QGenericValueDB, LocalDate>
    get() = _localDate()
    set(value) {
      _localDate = value
    }
  private var _localDate: PScalarComparable<QGenericValueDB, LocalDate>? = null
  
  var localTime: PScalarComparable<QGenericValueDB, LocalTime>
    get() = _localTime()
    set(value) {
      _localTime = value
    }
  private var _localTime: PScalarComparable<QGenericValueDB, LocalTime>? = null
  
  var instantValue: PScalarComparable<QGenericValueDB, Instant>
    get() = _instantValue()
    set(value) {
      _instantValue = value
    }
  private var _instantValue: PScalarComparable<QGenericValueDB, Instant>? = null
  
  var container: QGenericContainerDB.AssocOne<QGenericValueDB>
    get() = _container() ?: throw UninitializedPropertyAccessException("container")
    set(value) {
      _container = value
    }
  private var _container: QGenericContainerDB.AssocOne<QGenericValueDB>? = null
  
  /**
   * Construct using the default Database.
   */
  constructor () : super(GenericValueDB::class.java)
  
  /**
   * Construct with a given Database.
   */
  constructor (database: Database) : super(GenericValueDB::class.java, database)
  
  /**
   * Construct for Alias.
   */
  private constructor(dummy: Boolean) : super(dummy) {
    uuid = PScalarComparable<QGenericValueDB, Uuid>("uuid", this)
    version = PLong<QGenericValueDB>("version", this)
    context = PString<QGenericValueDB>("context", this)
    key = PString<QGenericValueDB>("key", this)
    booleanValue = PBoolean<QGenericValueDB>("booleanValue", this)
    decimalValue = PScalarComparable<QGenericValueDB, XBigNum>("decimalValue", this)
    intValue = PInteger<QGenericValueDB>("intValue", this)
    longValue = PLong<QGenericValueDB>("longValue", this)
    stringValue = PString<QGenericValueDB>("stringValue", this)
    localDate = PScalarComparable<QGenericValueDB, LocalDate>("localDate", this)
    localTime = PScalarComparable<QGenericValueDB, LocalTime>("localTime", this)
    instantValue = PScalarComparable<QGenericValueDB, Instant>("instantValue", this)
    container = QGenericContainerDB.AssocOne<QGenericValueDB>("container", this)
  }
  
  /**
   * Construct with a query for fetching a partially loaded bean.
   */
  private constructor(query: Query<GenericValueDB>) : super(query)
  
  /**
   * Construct with expression list to apply to the query.
   */
  private constructor(expressions: ExpressionList<GenericValueDB>) : super(expressions)
  
  override fun copy(): QGenericValueDB {
    return QGenericValueDB(query().copy())
  }
  
  fun _uuid(): PScalarComparable<QGenericValueDB, Uuid> {
    if (_uuid === null) {
      _uuid = PScalarComparable<QGenericValueDB, Uuid>("uuid", this)
    }
    return _uuid!!
  }
  
  fun _version(): PLong<QGenericValueDB> {
    if (_version === null) {
      _version = PLong<QGenericValueDB>("version", this)
    }
    return _version!!
  }
  
  fun _context(): PString<QGenericValueDB> {
    if (_context === null) {
      _context = PString<QGenericValueDB>("context", this)
    }
    return _context!!
  }
  
  fun _key(): PString<QGenericValueDB> {
    if (_key === null) {
      _key = PString<QGenericValueDB>("key", this)
    }
    return _key!!
  }
  
  fun _booleanValue(): PBoolean<QGenericValueDB> {
    if (_booleanValue === null) {
      _booleanValue = PBoolean<QGenericValueDB>("booleanValue", this)
    }
    return _booleanValue!!
  }
  
  fun _decimalValue(): PScalarComparable<QGenericValueDB, XBigNum> {
    if (_decimalValue === null) {
      _decimalValue = PScalarComparable<QGenericValueDB, XBigNum>("decimalValue", this)
    }
    return _decimalValue!!
  }
  
  fun _intValue(): PInteger<QGenericValueDB> {
    if (_intValue === null) {
      _intValue = PInteger<QGenericValueDB>("intValue", this)
    }
    return _intValue!!
  }
  
  fun _longValue(): PLong<QGenericValueDB> {
    if (_longValue === null) {
      _longValue = PLong<QGenericValueDB>("longValue", this)
    }
    return _longValue!!
  }
  
  fun _stringValue(): PString<QGenericValueDB> {
    if (_stringValue === null) {
      _stringValue = PString<QGenericValueDB>("stringValue", this)
    }
    return _stringValue!!
  }
  
  fun _localDate(): PScalarComparable<QGenericValueDB, LocalDate> {
    if (_localDate === null) {
      _localDate = PScalarComparable<QGenericValueDB, LocalDate>("localDate", this)
    }
    return _localDate!!
  }
  
  fun _localTime(): PScalarComparable<QGenericValueDB, LocalTime> {
    if (_localTime === null) {
      _localTime = PScalarComparable<QGenericValueDB, LocalTime>("localTime", this)
    }
    return _localTime!!
  }
  
  fun _instantValue(): PScalarComparable<QGenericValueDB, Instant> {
    if (_instantValue === null) {
      _instantValue = PScalarComparable<QGenericValueDB, Instant>("instantValue", this)
    }
    return _instantValue!!
  }
  
  fun _container(): QGenericContainerDB.AssocOne<QGenericValueDB> {
    if (_container === null) {
      _container = QGenericContainerDB.AssocOne<QGenericValueDB>("container", this)
    }
    return _container!!
  }
  
  /**
   * Association query bean.
   */
  @TypeQueryBean("v1")
  @Generated("io.ebean.querybean.generator")
  abstract class Assoc<R> : TQAssocBean<GenericValueDB, R, QGenericValueDB> {
    var uuid: PScalarComparable<R, Uuid>
      get() = _uuid()
      set(value) {
        _uuid = value
      }
    private var _uuid: PScalarComparable<R, Uuid>? = null
    
    var version: PLong<R>
      get() = _version()
      set(value) {
        _version = value
      }
    private var _version: PLong<R>? = null
    
    var context: PString<R>
      get() = _context()
      set(value) {
        _context = value
      }
    private var _context: PString<R>? = null
    
    var key: PString<R>
      get() = _key()
      set(value) {
        _key = value
      }
    private var _key: PString<R>? = null
    
    var booleanValue: PBoolean<R>
      get() = _booleanValue()
      set(value) {
        _booleanValue = value
      }
    private var _booleanValue: PBoolean<R>? = null
    
    var decimalValue: PScalarComparable<R, XBigNum>
      get() = _decimalValue()
      set(value) {
        _decimalValue = value
      }
    private var _decimalValue: PScalarComparable<R, XBigNum>? = null
    
    var intValue: PInteger<R>
      get() = _intValue()
      set(value) {
        _intValue = value
      }
    private var _intValue: PInteger<R>? = null
    
    var longValue: PLong<R>
      get() = _longValue()
      set(value) {
        _longValue = value
      }
    private var _longValue: PLong<R>? = null
    
    var stringValue: PString<R>
      get() = _stringValue()
      set(value) {
        _stringValue = value
      }
    private var _stringValue: PString<R>? = null
    
    var localDate: PScalarComparable<R, LocalDate>
      get() = _localDate()
      set(value) {
        _localDate = value
      }
    private var _localDate: PScalarComparable<R, LocalDate>? = null
    
    var localTime: PScalarComparable<R, LocalTime>
      get() = _localTime()
      set(value) {
        _localTime = value
      }
    private var _localTime: PScalarComparable<R, LocalTime>? = null
    
    var instantValue: PScalarComparable<R, Instant>
      get() = _instantValue()
      set(value) {
        _instantValue = value
      }
    private var _instantValue: PScalarComparable<R, Instant>? = null
    
    var container: QGenericContainerDB.AssocOne<R>
      get() = _container() ?: throw UninitializedPropertyAccessException("container")
      set(value) {
        _container = value
      }
    private var _container: QGenericContainerDB.AssocOne<R>? = null
    
    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix) 
    
    @Suppress("UNCHECKED_CAST")
    fun _uuid(): PScalarComparable<R, Uuid> {
      if (_uuid === null) {
        _uuid = PScalarComparable<R, Uuid>("uuid", _root, _name)
      }
      return _uuid!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _version(): PLong<R> {
      if (_version === null) {
        _version = PLong<R>("version", _root, _name)
      }
      return _version!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _context(): PString<R> {
      if (_context === null) {
        _context = PString<R>("context", _root, _name)
      }
      return _context!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _key(): PString<R> {
      if (_key === null) {
        _key = PString<R>("key", _root, _name)
      }
      return _key!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _booleanValue(): PBoolean<R> {
      if (_booleanValue === null) {
        _booleanValue = PBoolean<R>("booleanValue", _root, _name)
      }
      return _booleanValue!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _decimalValue(): PScalarComparable<R, XBigNum> {
      if (_decimalValue === null) {
        _decimalValue = PScalarComparable<R, XBigNum>("decimalValue", _root, _name)
      }
      return _decimalValue!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _intValue(): PInteger<R> {
      if (_intValue === null) {
        _intValue = PInteger<R>("intValue", _root, _name)
      }
      return _intValue!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _longValue(): PLong<R> {
      if (_longValue === null) {
        _longValue = PLong<R>("longValue", _root, _name)
      }
      return _longValue!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _stringValue(): PString<R> {
      if (_stringValue === null) {
        _stringValue = PString<R>("stringValue", _root, _name)
      }
      return _stringValue!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _localDate(): PScalarComparable<R, LocalDate> {
      if (_localDate === null) {
        _localDate = PScalarComparable<R, LocalDate>("localDate", _root, _name)
      }
      return _localDate!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _localTime(): PScalarComparable<R, LocalTime> {
      if (_localTime === null) {
        _localTime = PScalarComparable<R, LocalTime>("localTime", _root, _name)
      }
      return _localTime!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _instantValue(): PScalarComparable<R, Instant> {
      if (_instantValue === null) {
        _instantValue = PScalarComparable<R, Instant>("instantValue", _root, _name)
      }
      return _instantValue!!
    }
    
    @Suppress("UNCHECKED_CAST")
    fun _container(): QGenericContainerDB.AssocOne<R> {
      if (_container === null) {
        _container = QGenericContainerDB.AssocOne<R>("container", _root, _name)
      }
      return _container!!
    }
  }
  
  /**
   * One to Many query bean.
   */
  @TypeQueryBean("v1")
  @Generated("io.ebean.querybean.generator")
  class AssocMany<R> : Assoc<R>, TQAssocMany<GenericValueDB, R, QGenericValueDB>, EnhancedTransactional {
    companion object {
      private val profileLocation = ProfileLocation.create()
    }
    
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix) 
    
    override fun filterMany(apply: Consumer<QGenericValueDB>): R {
      val expressionList = _newExpressionList<GenericValueDB>()
      apply.accept(QGenericValueDB(expressionList).setProfileLocation(profileLocation))
      return filterMany(expressionList)
    }
    
    override fun filterMany(filter: ExpressionList<GenericValueDB>): R {
      return _filterMany(filter)
    }
    
    override fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params)
    }
    
    override fun isEmpty(): R {
      return _isEmpty()
    }
    
    override fun isNotEmpty(): R {
      return _isNotEmpty()
    }
  }
  
  /**
   * Single association query bean.
   */
  @TypeQueryBean("v1")
  @Generated("io.ebean.querybean.generator")
  class AssocOne<R> : Assoc<R> {
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix) 
  }
  
  companion object : EnhancedTransactional {
    /**
     * Holds a static shared alias instance to provide properties with an alias.
     */
    val _alias = QGenericValueDB(true)
    
    private val profileLocation = ProfileLocation.create()
    
    fun forFetchGroup(): QGenericValueDB {
      val queryForFetchGroup = FetchGroup.queryFor(GenericValueDB::class.java)
      return QGenericValueDB(queryForFetchGroup).setProfileLocation(profileLocation)
    }
  }
}
