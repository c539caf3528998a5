package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.ConversionRateDB
import io.ebean.Database
import io.ebean.ExpressionList
import io.ebean.FetchGroup
import io.ebean.ProfileLocation
import io.ebean.Query
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PLong
import io.ebean.typequery.PScalarComparable
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import java.util.function.Consumer

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QConversionRateDB : QueryBean<ConversionRateDB, QConversionRateDB> {
  
  constructor() : super(ConversionRateDB::class.java)
  
  constructor(database: Database) : super(ConversionRateDB::class.java, database)
  
  private constructor(fetchGroupQuery: Query<ConversionRateDB>) : super(fetchGroupQuery)
  
  private constructor(filter: ExpressionList<ConversionRateDB>) : super(filter)
  
  override fun copy(): QConversionRateDB {
    val q2 = query().copy()
    return QConversionRateDB(q2)
  }
  
  private constructor(alias: Boolean) : super(alias) {
    uuid = PScalarComparable("uuid", this)
    version = PLong("version", this)
    from = PString("from", this)
    to = PString("to", this)
    date = PScalarComparable("date", this)
    rate = PScalarComparable("rate", this)
  }
  
  private var uuidField: PScalarComparable<QConversionRateDB, Uuid>? = null
  private var versionField: PLong<QConversionRateDB>? = null
  private var fromField: PString<QConversionRateDB>? = null
  private var toField: PString<QConversionRateDB>? = null
  private var dateField: PScalarComparable<QConversionRateDB, LocalDate>? = null
  private var rateField: PScalarComparable<QConversionRateDB, XBigNum>? = null
  
  // Property paths are created on first access
  var uuid: PScalarComparable<QConversionRateDB, Uuid>
    get() = _uuid()
    set(value) {
      uuidField = value
    }
  var version: PLong<QConversionRateDB>
    get() = _version()
    set(value) {
      versionField = value
    }
  var from: PString<QConversionRateDB>
    get() = _from()
    set(value) {
      fromField = value
    }
  var to: PString<QConversionRateDB>
    get() = _to()
    set(value) {
      toField = value
    }
  var date: PScalarComparable<QConversionRateDB, LocalDate>
    get() = _date()
    set(value) {
      dateField = value
    }
  var rate: PScalarComparable<QConversionRateDB, XBigNum>
    get() = _rate()
    set(value) {
      rateField = value
    }
  
  fun _uuid() : PScalarComparable<QConversionRateDB, Uuid> {
    if (uuidField == null)
      uuidField = PScalarComparable("uuid", this)
    return uuidField!!
  }
  
  fun _version() : PLong<QConversionRateDB> {
    if (versionField == null)
      versionField = PLong("version", this)
    return versionField!!
  }
  
  fun _from() : PString<QConversionRateDB> {
    if (fromField == null)
      fromField = PString("from", this)
    return fromField!!
  }
  
  fun _to() : PString<QConversionRateDB> {
    if (toField == null)
      toField = PString("to", this)
    return toField!!
  }
  
  fun _date() : PScalarComparable<QConversionRateDB, LocalDate> {
    if (dateField == null)
      dateField = PScalarComparable("date", this)
    return dateField!!
  }
  
  fun _rate() : PScalarComparable<QConversionRateDB, XBigNum> {
    if (rateField == null)
      rateField = PScalarComparable("rate", this)
    return rateField!!
  }
  
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  abstract class Assoc<R> : TQAssocBean<ConversionRateDB, R, QConversionRateDB> {
    
    protected constructor(name: String, root: R): super(name, root)
    
    protected constructor(name: String, root: R, prefix: String): super(name, root, prefix)
    
    private var uuidField: PScalarComparable<R, Uuid>? = null
    private var versionField: PLong<R>? = null
    private var fromField: PString<R>? = null
    private var toField: PString<R>? = null
    private var dateField: PScalarComparable<R, LocalDate>? = null
    private var rateField: PScalarComparable<R, XBigNum>? = null
    
    var uuid: PScalarComparable<R, Uuid>
      get() = _uuid()
      set(value) {
        uuidField = value
      }
    var version: PLong<R>
      get() = _version()
      set(value) {
        versionField = value
      }
    var from: PString<R>
      get() = _from()
      set(value) {
        fromField = value
      }
    var to: PString<R>
      get() = _to()
      set(value) {
        toField = value
      }
    var date: PScalarComparable<R, LocalDate>
      get() = _date()
      set(value) {
        dateField = value
      }
    var rate: PScalarComparable<R, XBigNum>
      get() = _rate()
      set(value) {
        rateField = value
      }
    
    open fun _uuid() : PScalarComparable<R, Uuid> {
      if (uuidField == null)
        uuidField = PScalarComparable("uuid", _root, _name)
      return uuidField!!
    }
    
    open fun _version() : PLong<R> {
      if (versionField == null)
        versionField = PLong("version", _root, _name)
      return versionField!!
    }
    
    open fun _from() : PString<R> {
      if (fromField == null)
        fromField = PString("from", _root, _name)
      return fromField!!
    }
    
    open fun _to() : PString<R> {
      if (toField == null)
        toField = PString("to", _root, _name)
      return toField!!
    }
    
    open fun _date() : PScalarComparable<R, LocalDate> {
      if (dateField == null)
        dateField = PScalarComparable("date", _root, _name)
      return dateField!!
    }
    
    open fun _rate() : PScalarComparable<R, XBigNum> {
      if (rateField == null)
        rateField = PScalarComparable("rate", _root, _name)
      return rateField!!
    }
  }
  
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocMany<R> : Assoc<R>, TQAssocMany<ConversionRateDB, R, QConversionRateDB>, EnhancedTransactional {
    
    constructor(name: String, root: R): super(name, root)
    
    constructor(name: String, root: R, prefix: String): super(name, root, prefix)
    
    override fun filterMany(apply: Consumer<QConversionRateDB>): R {
      val list = _newExpressionList<ConversionRateDB>()
      apply.accept(QConversionRateDB(list).setProfileLocation(ebpq0))
      return _filterMany(list)
    }
    
    override fun filterMany(filter: ExpressionList<ConversionRateDB>): R = _filterMany(filter)
    
    override fun filterManyRaw(rawExpressions: String, vararg params: Any): R = _filterManyRaw(rawExpressions, *params)
    
    override fun isEmpty(): R = _isEmpty()
    
    override fun isNotEmpty(): R = _isNotEmpty()
    
    companion object {
    
      private val ebpq0 = ProfileLocation.create()
    }
    
  }
  
  @AlreadyEnhancedMarker
  @Generated("io.ebean.querybean.generator")
  @TypeQueryBean("v1")
  class AssocOne<R> : Assoc<R> {
    
    constructor(name: String, root: R): super(name, root)
    
    constructor(name: String, root: R, prefix: String): super(name, root, prefix)
    
  }
  
  companion object : EnhancedTransactional {
  
    private val ebpq0 = ProfileLocation.create()
    
    val _alias = QConversionRateDB(true)
    
    /**
     * Create a query bean used to build a FetchGroup.
     */
    fun forFetchGroup(): QConversionRateDB {
      return QConversionRateDB(FetchGroup.queryFor(ConversionRateDB::class.java)).setProfileLocation(ebpq0)
    }
  }
  
}
