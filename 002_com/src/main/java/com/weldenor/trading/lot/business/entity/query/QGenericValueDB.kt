package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.GenericValueDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.service.SpiFetchGroupQuery
import io.ebean.typequery.AlreadyEnhancedMarker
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
import kotlinx.datetime.LocalDate

@TypeQueryBean("v1")
@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
class QGenericValueDB :
    QueryBean<GenericValueDB, QGenericValueDB> {
  lateinit var id: PLong<QGenericValueDB>
  lateinit var version: PLong<QGenericValueDB>
  lateinit var context: PString<QGenericValueDB>
  lateinit var key: PString<QGenericValueDB>
  lateinit var booleanValue: PBoolean<QGenericValueDB>
  lateinit var decimalValue: PScalarComparable<QGenericValueDB, XBigNum>
  lateinit var intValue: PInteger<QGenericValueDB>
  lateinit var longValue: PLong<QGenericValueDB>
  lateinit var stringValue: PString<QGenericValueDB>
  lateinit var localDate: PScalarComparable<QGenericValueDB, LocalDate>
  lateinit var instantValue: PScalarComparable<QGenericValueDB, Instant>
  lateinit var container: QGenericContainerDB.AssocOne<QGenericValueDB>

  companion object : EnhancedTransactional {

    private val profileLocation: ProfileLocation? = ProfileLocation.create()
    val _alias: QGenericValueDB = QGenericValueDB(true)

    fun forFetchGroup(): QGenericValueDB {
      val query: SpiFetchGroupQuery<GenericValueDB> = FetchGroup.queryFor(GenericValueDB::class.java)
      return QGenericValueDB(query as Query<GenericValueDB>).setProfileLocation(profileLocation) as QGenericValueDB
    }

    }

  constructor() : super(GenericValueDB::class.java)

  constructor(database: Database) : super(GenericValueDB::class.java, database)

  private constructor(alias: Boolean) : super(alias){
    id = PLong<QGenericValueDB>("id", this)
    version = PLong<QGenericValueDB>("version", this)
    context = PString<QGenericValueDB>("context", this)
    key = PString<QGenericValueDB>("key", this)
    booleanValue = PBoolean<QGenericValueDB>("booleanValue", this)
    decimalValue = PScalarComparable<QGenericValueDB, XBigNum>("decimalValue", this)
    intValue = PInteger<QGenericValueDB>("intValue", this)
    longValue = PLong<QGenericValueDB>("longValue", this)
    stringValue = PString<QGenericValueDB>("stringValue", this)
    localDate = PScalarComparable<QGenericValueDB, LocalDate>("localDate", this)
    instantValue = PScalarComparable<QGenericValueDB, Instant>("instantValue", this)
    container = QGenericContainerDB.AssocOne<QGenericValueDB>("container", this)
  }

  private constructor(fetchGroupQuery: Query<GenericValueDB>) : super(
    fetchGroupQuery
  )

  private constructor(filter: ExpressionList<GenericValueDB>) : super(filter)
  override fun copy(): QGenericValueDB = QGenericValueDB(query().copy() as Query<GenericValueDB>)

  fun _id(): PLong<QGenericValueDB> {
    if(!::id.isInitialized) {
      id = PLong<QGenericValueDB>("id", this)
    }
    return id
  }

  fun _version(): PLong<QGenericValueDB> {
    if(!::version.isInitialized) {
      version = PLong<QGenericValueDB>("version", this)
    }
    return version
  }

  fun _context(): PString<QGenericValueDB> {
    if(!::context.isInitialized) {
      context = PString<QGenericValueDB>("context", this)
    }
    return context
  }

  fun _key(): PString<QGenericValueDB> {
    if(!::key.isInitialized) {
      key = PString<QGenericValueDB>("key", this)
    }
    return key
  }

  fun _booleanValue(): PBoolean<QGenericValueDB> {
    if(!::booleanValue.isInitialized) {
      booleanValue = PBoolean<QGenericValueDB>("booleanValue", this)
    }
    return booleanValue
  }

  fun _decimalValue(): PScalarComparable<QGenericValueDB, XBigNum> {
    if(!::decimalValue.isInitialized) {
      decimalValue = PScalarComparable<QGenericValueDB, XBigNum>("decimalValue", this)
    }
    return decimalValue
  }

  fun _intValue(): PInteger<QGenericValueDB> {
    if(!::intValue.isInitialized) {
      intValue = PInteger<QGenericValueDB>("intValue", this)
    }
    return intValue
  }

  fun _longValue(): PLong<QGenericValueDB> {
    if(!::longValue.isInitialized) {
      longValue = PLong<QGenericValueDB>("longValue", this)
    }
    return longValue
  }

  fun _stringValue(): PString<QGenericValueDB> {
    if(!::stringValue.isInitialized) {
      stringValue = PString<QGenericValueDB>("stringValue", this)
    }
    return stringValue
  }

  fun _localDate(): PScalarComparable<QGenericValueDB, LocalDate> {
    if(!::localDate.isInitialized) {
      localDate = PScalarComparable<QGenericValueDB, LocalDate>("localDate", this)
    }
    return localDate
  }

  fun _instantValue(): PScalarComparable<QGenericValueDB, Instant> {
    if(!::instantValue.isInitialized) {
      instantValue = PScalarComparable<QGenericValueDB, Instant>("instantValue", this)
    }
    return instantValue
  }

  fun _container(): QGenericContainerDB.AssocOne<QGenericValueDB> {
    if(!::container.isInitialized) {
      container = QGenericContainerDB.AssocOne<QGenericValueDB>("container", this)
    }
    return container
  }

  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  abstract class Assoc<R> : TQAssocBean<GenericValueDB, R, QGenericValueDB> {
    lateinit var id: PLong<R>
    lateinit var version: PLong<R>
    lateinit var context: PString<R>
    lateinit var key: PString<R>
    lateinit var booleanValue: PBoolean<R>
    lateinit var decimalValue: PScalarComparable<R, XBigNum>
    lateinit var intValue: PInteger<R>
    lateinit var longValue: PLong<R>
    lateinit var stringValue: PString<R>
    lateinit var localDate: PScalarComparable<R, LocalDate>
    lateinit var instantValue: PScalarComparable<R, Instant>
    lateinit var container: QGenericContainerDB.AssocOne<R>

    protected constructor(name: String, root: R) : super(name, root)

    protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

  fun _id(): PLong<R> {
      if(!::id.isInitialized) {
      id = PLong<R>("id", _root, _name)
    }
    return id
  }

    fun _version(): PLong<R> {
      if(!::version.isInitialized) {
      version = PLong<R>("version", _root, _name)
    }
    return version
  }

    fun _context(): PString<R> {
      if(!::context.isInitialized) {
      context = PString<R>("context", _root, _name)
    }
    return context
  }

    fun _key(): PString<R> {
      if(!::key.isInitialized) {
      key = PString<R>("key", _root, _name)
    }
    return key
  }

    fun _booleanValue(): PBoolean<R> {
      if(!::booleanValue.isInitialized) {
      booleanValue = PBoolean<R>("booleanValue", _root, _name)
    }
    return booleanValue
  }

    fun _decimalValue(): PScalarComparable<R, XBigNum> {
      if(!::decimalValue.isInitialized) {
      decimalValue = PScalarComparable<R, XBigNum>("decimalValue", _root, _name)
    }
    return decimalValue
  }

    fun _intValue(): PInteger<R> {
      if(!::intValue.isInitialized) {
      intValue = PInteger<R>("intValue", _root, _name)
    }
    return intValue
  }

    fun _longValue(): PLong<R> {
      if(!::longValue.isInitialized) {
      longValue = PLong<R>("longValue", _root, _name)
    }
    return longValue
  }

    fun _stringValue(): PString<R> {
      if(!::stringValue.isInitialized) {
      stringValue = PString<R>("stringValue", _root, _name)
    }
    return stringValue
  }

    fun _localDate(): PScalarComparable<R, LocalDate> {
      if(!::localDate.isInitialized) {
      localDate = PScalarComparable<R, LocalDate>("localDate", _root, _name)
    }
    return localDate
  }

    fun _instantValue(): PScalarComparable<R, Instant> {
      if(!::instantValue.isInitialized) {
      instantValue = PScalarComparable<R, Instant>("instantValue", _root, _name)
    }
    return instantValue
  }

    fun _container(): QGenericContainerDB.AssocOne<R> {
      if(!::container.isInitialized) {
      container = QGenericContainerDB.AssocOne<R>("container", _root, _name)
    }
    return container
  }

  }

  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  class AssocMany<R> : com.weldenor.trading.lot.business.entity.query.QGenericValueDB.Assoc<R>,
      TQAssocMany<GenericValueDB, R, QGenericValueDB>, EnhancedTransactional {

    companion object {
      private val profileLocation: ProfileLocation? = ProfileLocation.create()
    }
    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)

    fun filterMany(apply: Consumer<QGenericValueDB>): R {
      val list = _newExpressionList()
      apply.accept(QGenericValueDB(list).setProfileLocation(profileLocation) as QGenericValueDB)
      return _filterMany(list)
    }

    fun filterMany(filter: ExpressionList<GenericValueDB>): R {
      return _filterMany(filter)
    }

    fun filterManyRaw(rawExpressions: String, vararg params: Any): R {
      return _filterManyRaw(rawExpressions, *params)
    }

    fun isEmpty(): R {
      return _isEmpty()
    }

    fun isNotEmpty(): R {
      return _isNotEmpty()
    }

    }

  @TypeQueryBean("v1")
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  class AssocOne<R> : com.weldenor.trading.lot.business.entity.query.QGenericValueDB.Assoc<R> {

    constructor(name: String, root: R) : super(name, root)

    constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
  }

}
