package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.StepDB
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
import java.util.function.Consumer
import kotlin.uuid.Uuid

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
public class QStepDB : QueryBean<StepDB, QStepDB> {

    private var uuidField: PScalarComparable<QStepDB, Uuid>? = null;
    /**
     * PScalarComparable<QStepDB, Uuid> for property 'uuid'.
     */
    var uuid: PScalarComparable<QStepDB, Uuid>
        get() = _uuid()
        set(value) { uuidField = value }

    private var versionField: PLong<QStepDB>? = null;
    /**
     * PLong<QStepDB> for property 'version'.
     */
    var version: PLong<QStepDB>
        get() = _version()
        set(value) { versionField = value }

    private var nameField: PString<QStepDB>? = null;
    /**
     * PString<QStepDB> for property 'name'.
     */
    var name: PString<QStepDB>
        get() = _name()
        set(value) { nameField = value }

    private var descriptionField: PString<QStepDB>? = null;
    /**
     * PString<QStepDB> for property 'description'.
     */
    var description: PString<QStepDB>
        get() = _description()
        set(value) { descriptionField = value }

    private var tradeField: QTradeDB.AssocOne<QStepDB>? = null;
    /**
     * QTradeDB.AssocOne<QStepDB> for property 'trade'.
     */
    var trade: QTradeDB.AssocOne<QStepDB>
        get() = _trade()
        set(value) { tradeField = value }

    private var executionsField: QExecutionDB.AssocMany<QStepDB>? = null;
    /**
     * QExecutionDB.AssocMany<QStepDB> for property 'executions'.
     */
    var executions: QExecutionDB.AssocMany<QStepDB>
        get() = _executions()
        set(value) { executionsField = value }

    /**
     * Construct using the default EbeanServer.
     */
    constructor() : super(StepDB::class.java);

    /**
     * Construct using the given EbeanServer.
     */
    constructor(database: Database) : super(StepDB::class.java, database);

    /**
     * Private constructor for the shared alias instance.
     */
    private constructor(alias: Boolean) : super(alias) {
      uuidField = PScalarComparable("uuid", this);
      versionField = PLong("version", this);
      nameField = PString("name", this);
      descriptionField = PString("description", this);
      tradeField = QTradeDB.AssocOne("trade", this);
      executionsField = QExecutionDB.AssocMany("executions", this);
    }

    /**
     * Private constructor used for copy() and forFetchGroup().
     */
    private constructor(q: Query<StepDB>) : super(q);

    /**
     * Private constructor used for filterMany().
     */
    private constructor(filter: ExpressionList<StepDB>) : super(filter);

    /**
     * Create a copy of this query.
     */
    public override fun copy(): QStepDB {
      return QStepDB(query().copy());
    }

    /**
     * Lazy create PScalarComparable<QStepDB, Uuid>
     */
    public fun _uuid(): PScalarComparable<QStepDB, Uuid> {
      if (uuidField == null) {
        uuidField = PScalarComparable<QStepDB, Uuid>("uuid", this);
      }
      return uuidField!!;
    }

    /**
     * Lazy create PLong<QStepDB>
     */
    public fun _version(): PLong<QStepDB> {
      if (versionField == null) {
        versionField = PLong<QStepDB>("version", this);
      }
      return versionField!!;
    }

    /**
     * Lazy create PString<QStepDB>
     */
    public fun _name(): PString<QStepDB> {
      if (nameField == null) {
        nameField = PString<QStepDB>("name", this);
      }
      return nameField!!;
    }

    /**
     * Lazy create PString<QStepDB>
     */
    public fun _description(): PString<QStepDB> {
      if (descriptionField == null) {
        descriptionField = PString<QStepDB>("description", this);
      }
      return descriptionField!!;
    }

    /**
     * Lazy create QTradeDB.AssocOne<QStepDB>
     */
    public fun _trade(): QTradeDB.AssocOne<QStepDB> {
      if (tradeField == null) {
        tradeField = QTradeDB.AssocOne<QStepDB>("trade", this);
      }
      return tradeField!!;
    }

    /**
     * Lazy create QExecutionDB.AssocMany<QStepDB>
     */
    public fun _executions(): QExecutionDB.AssocMany<QStepDB> {
      if (executionsField == null) {
        executionsField = QExecutionDB.AssocMany<QStepDB>("executions", this);
      }
      return executionsField!!;
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    public abstract class Assoc<R> : TQAssocBean<StepDB, R, QStepDB>{

      public var uuidField: PScalarComparable<R, Uuid>? = null;
      /**
       * Gets PScalarComparable<R, Uuid> for property 'uuid'.
       */
      public var uuid: PScalarComparable<R, Uuid>
        get() = _uuid()
        set(value) { uuidField = value }

      public var versionField: PLong<R>? = null;
      /**
       * Gets PLong<R> for property 'version'.
       */
      public var version: PLong<R>
        get() = _version()
        set(value) { versionField = value }

      public var nameField: PString<R>? = null;
      /**
       * Gets PString<R> for property 'name'.
       */
      public var name: PString<R>
        get() = _name()
        set(value) { nameField = value }

      public var descriptionField: PString<R>? = null;
      /**
       * Gets PString<R> for property 'description'.
       */
      public var description: PString<R>
        get() = _description()
        set(value) { descriptionField = value }

      public var tradeField: QTradeDB.AssocOne<R>? = null;
      /**
       * Gets QTradeDB.AssocOne<R> for property 'trade'.
       */
      public var trade: QTradeDB.AssocOne<R>
        get() = _trade()
        set(value) { tradeField = value }

      public var executionsField: QExecutionDB.AssocMany<R>? = null;
      /**
       * Gets QExecutionDB.AssocMany<R> for property 'executions'.
       */
      public var executions: QExecutionDB.AssocMany<R>
        get() = _executions()
        set(value) { executionsField = value }

      protected constructor(name: String, root: R) : super(name, root);

      protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix);

      /**
       * Lazy create PScalarComparable<R, Uuid>
       */
      public fun _uuid(): PScalarComparable<R, Uuid> {
        if (uuidField == null) {
          uuidField = PScalarComparable<R, Uuid>("uuid", _root, _name);
        }
        return uuidField!!;
      }

      /**
       * Lazy create PLong<R>
       */
      public fun _version(): PLong<R> {
        if (versionField == null) {
          versionField = PLong<R>("version", _root, _name);
        }
        return versionField!!;
      }

      /**
       * Lazy create PString<R>
       */
      public fun _name(): PString<R> {
        if (nameField == null) {
          nameField = PString<R>("name", _root, _name);
        }
        return nameField!!;
      }

      /**
       * Lazy create PString<R>
       */
      public fun _description(): PString<R> {
        if (descriptionField == null) {
          descriptionField = PString<R>("description", _root, _name);
        }
        return descriptionField!!;
      }

      /**
       * Lazy create QTradeDB.AssocOne<R>
       */
      public fun _trade(): QTradeDB.AssocOne<R> {
        if (tradeField == null) {
          tradeField = QTradeDB.AssocOne<R>("trade", _root, _name);
        }
        return tradeField!!;
      }

      /**
       * Lazy create QExecutionDB.AssocMany<R>
       */
      public fun _executions(): QExecutionDB.AssocMany<R> {
        if (executionsField == null) {
          executionsField = QExecutionDB.AssocMany<R>("executions", _root, _name);
        }
        return executionsField!!;
      }
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    public class AssocOne<R> : Assoc<R> {

      constructor(name: String, root: R) : super(name, root);

      constructor(name: String, root: R, prefix: String) : super(name, root, prefix);
    }

    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    public class AssocMany<R> : Assoc<R>, TQAssocMany<StepDB, R, QStepDB>, EnhancedTransactional {

      constructor(name: String, root: R) : super(name, root);

      constructor(name: String, root: R, prefix: String) : super(name, root, prefix);

        companion object {

            /**
             * Profile location for the filter queries built in filterMany().
             */
            private val profileLocation: ProfileLocation = ProfileLocation.create()
        }

      public override fun filterMany(apply: Consumer<QStepDB>): R {
        var filter = _newExpressionList<StepDB>();
        apply.accept(QStepDB(filter).setProfileLocation(profileLocation));
        return _filterMany(filter);
      }

      public override fun filterMany(filter: ExpressionList<StepDB>): R {
        return _filterMany(filter);
      }

      public override fun filterManyRaw(rawExpressions: String, vararg params: Any): R = _filterManyRaw(rawExpressions, *params);

      public override fun isEmpty(): R {
        return _isEmpty();
      }

      public override fun isNotEmpty(): R {
        return _isNotEmpty();
      }
    }

    companion object : EnhancedTransactional {

        /**
         * Shared alias instance with all properties created eagerly.
         */
        private val alias: QStepDB = QStepDB(true);

        fun get_alias() : QStepDB = alias;

        fun forFetchGroup(): QStepDB {
            return QStepDB(FetchGroup.queryFor(StepDB::class.java)).setProfileLocation(profileLocation)
        }

        /**
         * Profile location for the queries built in forFetchGroup().
         */
        private val profileLocation: ProfileLocation = ProfileLocation.create();
    }
}
