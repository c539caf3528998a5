package com.weldenor.trading.lot.business.entity.query

import com.weldenor.trading.lot.business.entity.ConnectionDB
import com.weldenor.trading.lot.business.entity.ConnectionTypeDB
import io.ebean.bean.EnhancedTransactional
import io.ebean.typequery.AlreadyEnhancedMarker
import io.ebean.typequery.Generated
import io.ebean.typequery.PBoolean
import io.ebean.typequery.PEnum
import io.ebean.typequery.PLong
import io.ebean.typequery.PString
import io.ebean.typequery.QueryBean
import io.ebean.typequery.TQAssocBean
import io.ebean.typequery.TQAssocMany
import io.ebean.typequery.TypeQueryBean

@AlreadyEnhancedMarker
@Generated("io.ebean.querybean.kotlin-generator")
@TypeQueryBean("v1")
class QConnectionDB : QueryBean<ConnectionDB, QConnectionDB> {

    companion object : EnhancedTransactional {

        val _alias = QConnectionDB(true);

        private lateinit var profileLocation: io.ebean.ProfileLocation

        init {
            initProfileLocations()
        }

        fun forFetchGroup(): QConnectionDB {
            val query = io.ebean.FetchGroup.queryFor(ConnectionDB::class.java)
            return QConnectionDB(query).setProfileLocation(profileLocation)
        }

        private fun initProfileLocations() {
            profileLocation = io.ebean.ProfileLocation.create()
        }
    }

    constructor() : super(ConnectionDB::class.java)

    private constructor(query: io.ebean.Query<ConnectionDB>) :  super(query)

    private constructor(filter: io.ebean.ExpressionList<ConnectionDB>) :  super(filter)

    constructor(database: io.ebean.Database) : super(ConnectionDB::class.java, database)

    private constructor(dummy: Boolean) : super(dummy){
            id = PLong<QConnectionDB>("id", this)
            version = PLong<QConnectionDB>("version", this)
            caption = PString<QConnectionDB>("caption", this)
            type = PEnum<QConnectionDB, ConnectionTypeDB>("type", this)
            autoConnect = PBoolean<QConnectionDB>("autoConnect", this)
            genericContainer = QGenericContainerDB.AssocOne<QConnectionDB>("genericContainer", this)
            user = QUserDB.AssocOne<QConnectionDB>("user", this)
    }

    override fun copy() : QConnectionDB {
        return QConnectionDB(this.query().copy())
    }


    lateinit var id: PLong<QConnectionDB>

    lateinit var version: PLong<QConnectionDB>

    lateinit var caption: PString<QConnectionDB>

    lateinit var type: PEnum<QConnectionDB, ConnectionTypeDB>

    lateinit var autoConnect: PBoolean<QConnectionDB>

    lateinit var genericContainer: QGenericContainerDB.AssocOne<QConnectionDB>

    lateinit var user: QUserDB.AssocOne<QConnectionDB>




    fun _id() : PLong<QConnectionDB> {
        if (!this::id.isInitialized) {
            id = PLong<QConnectionDB>("id", this)
        }
        return id;
    }

    fun _version() : PLong<QConnectionDB> {
        if (!this::version.isInitialized) {
            version = PLong<QConnectionDB>("version", this)
        }
        return version;
    }

    fun _caption() : PString<QConnectionDB> {
        if (!this::caption.isInitialized) {
            caption = PString<QConnectionDB>("caption", this)
        }
        return caption;
    }

    fun _type() : PEnum<QConnectionDB, ConnectionTypeDB> {
        if (!this::type.isInitialized) {
            type = PEnum<QConnectionDB, ConnectionTypeDB>("type", this)
        }
        return type;
    }

    fun _autoConnect() : PBoolean<QConnectionDB> {
        if (!this::autoConnect.isInitialized) {
            autoConnect = PBoolean<QConnectionDB>("autoConnect", this)
        }
        return autoConnect;
    }

    fun _genericContainer() : QGenericContainerDB.AssocOne<QConnectionDB> {
        if (!this::genericContainer.isInitialized) {
            genericContainer = QGenericContainerDB.AssocOne<QConnectionDB>("genericContainer", this)
        }
        return genericContainer;
    }

    fun _user() : QUserDB.AssocOne<QConnectionDB> {
        if (!this::user.isInitialized) {
            user = QUserDB.AssocOne<QConnectionDB>("user", this)
        }
        return user;
    }


    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    abstract class Assoc<R>: TQAssocBean<ConnectionDB, R, QConnectionDB> {

        protected constructor(name: String, root: R) : super(name, root)

        protected constructor(name: String, root: R, prefix: String) : super(name, root, prefix)



        lateinit var id: PLong<R>

        lateinit var version: PLong<R>

        lateinit var caption: PString<R>

        lateinit var type: PEnum<R,ConnectionTypeDB>

        lateinit var autoConnect: PBoolean<R>

        lateinit var genericContainer: QGenericContainerDB.AssocOne<R>

        lateinit var user: QUserDB.AssocOne<R>



        
        fun _id() : PLong<R> {
            if (!this::id.isInitialized) {
                id = PLong<R>("id", _root, _name);
            }
            return id;
        }

        
        fun _version() : PLong<R> {
            if (!this::version.isInitialized) {
                version = PLong<R>("version", _root, _name);
            }
            return version;
        }

        
        fun _caption() : PString<R> {
            if (!this::caption.isInitialized) {
                caption = PString<R>("caption", _root, _name);
            }
            return caption;
        }

        
        fun _type() : PEnum<R, ConnectionTypeDB> {
            if (!this::type.isInitialized) {
                type = PEnum<R, ConnectionTypeDB>("type", _root, _name);
            }
            return type;
        }

        
        fun _autoConnect() : PBoolean<R> {
            if (!this::autoConnect.isInitialized) {
                autoConnect = PBoolean<R>("autoConnect", _root, _name);
            }
            return autoConnect;
        }

        
        fun _genericContainer() : QGenericContainerDB.AssocOne<R> {
            if (!this::genericContainer.isInitialized) {
                genericContainer = QGenericContainerDB.AssocOne<R>("genericContainer", _root, _name);
            }
            return genericContainer;
        }

        
        fun _user() : QUserDB.AssocOne<R> {
            if (!this::user.isInitialized) {
                user = QUserDB.AssocOne<R>("user", _root, _name);
            }
            return user;
        }

    }


    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocMany<R> : Assoc<R>, TQAssocMany<ConnectionDB, R, QConnectionDB>, EnhancedTransactional {


        constructor(name: String, root: R) : super(name, root)

        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)


        /** Add a filter using a raw expression */
        override fun filterManyRaw(rawExpressions: String, vararg params: Any) : R {
            return _filterManyRaw(rawExpressions, *params)
        }



        override fun filterMany(apply: java.util.function.Consumer<QConnectionDB>) : R {
            val list = _newExpressionList();
            apply.accept(QConnectionDB(list).setProfileLocation(profileLocation));
            return _filterMany(list);
        }

        override fun filterMany(filter: io.ebean.ExpressionList<ConnectionDB>) : R {
            return _filterMany(filter);
        }

        override fun isEmpty() : R {
            return _isEmpty();
        }

        override fun isNotEmpty() : R {
            return _isNotEmpty();
        }

        companion object {
            private lateinit var profileLocation: io.ebean.ProfileLocation

            init {
                initProfileLocations()
            }

            private fun initProfileLocations() {
                profileLocation = io.ebean.ProfileLocation.create()
            }
        }
    }


    @AlreadyEnhancedMarker
    @Generated("io.ebean.querybean.generator")
    @TypeQueryBean("v1")
    class AssocOne<R> : Assoc<R> {
        constructor(name: String, root: R) : super(name, root)

        constructor(name: String, root: R, prefix: String) : super(name, root, prefix)
    }

}
