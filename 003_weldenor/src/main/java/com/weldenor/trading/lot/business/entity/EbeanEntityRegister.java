package com.weldenor.trading.lot.business.entity;

import com.weldenor.common.entity.InstantScalarTypeConverter;
import com.weldenor.common.entity.LocalDateScalarTypeConverter;
import com.weldenor.common.entity.LocalTimeScalarTypeConverter;
import com.weldenor.common.entity.UuidConverter;
import com.weldenor.common.entity.XBigNumScalarTypeConverter;

import io.ebean.config.EntityClassRegister;
import io.ebean.config.ModuleInfo;
import io.ebean.typequery.Generated;

import java.util.ArrayList;
import java.util.List;

@ModuleInfo(
  entities = { 
    "com.weldenor.trading.lot.business.entity.AccountDB",
    "com.weldenor.trading.lot.business.entity.ConversionRateDB",
    "com.weldenor.trading.lot.business.entity.ExecutionAssociationDB",
    "com.weldenor.trading.lot.business.entity.ExecutionDB",
    "com.weldenor.trading.lot.business.entity.GenericContainerDB",
    "com.weldenor.trading.lot.business.entity.GenericValueDB",
    "com.weldenor.trading.lot.business.entity.IbFlexExecutionDB",
    "com.weldenor.trading.lot.business.entity.IbTwsExecutionDB",
    "com.weldenor.trading.lot.business.entity.OrderDB",
    "com.weldenor.trading.lot.business.entity.PartDB",
    "com.weldenor.trading.lot.business.entity.PnlLotDB",
    "com.weldenor.trading.lot.business.entity.PriceSnapshotDB",
    "com.weldenor.trading.lot.business.entity.StepDB",
    "com.weldenor.trading.lot.business.entity.StrategyDB",
    "com.weldenor.trading.lot.business.entity.TradeDB",
  },
  other = { 
    "com.weldenor.common.entity.InstantScalarTypeConverter",
    "com.weldenor.common.entity.LocalDateScalarTypeConverter",
    "com.weldenor.common.entity.LocalTimeScalarTypeConverter",
    "com.weldenor.common.entity.UuidConverter",
    "com.weldenor.common.entity.XBigNumScalarTypeConverter",
  }
)
@Generated("io.ebean.querybean.kotlin-generator")
public class EbeanEntityRegister implements EntityClassRegister {
  
  private List<Class<?>> otherClasses() {
    var others = new ArrayList<Class<?>>();
    others.add(InstantScalarTypeConverter.class);
    others.add(LocalDateScalarTypeConverter.class);
    others.add(LocalTimeScalarTypeConverter.class);
    others.add(UuidConverter.class);
    others.add(XBigNumScalarTypeConverter.class);
    return others;
  }

  private List<Class<?>> defaultEntityClasses() {
    var entities = new ArrayList<Class<?>>();
    entities.add(AccountDB.class);
    entities.add(ConversionRateDB.class);
    entities.add(ExecutionAssociationDB.class);
    entities.add(ExecutionDB.class);
    entities.add(GenericContainerDB.class);
    entities.add(GenericValueDB.class);
    entities.add(IbFlexExecutionDB.class);
    entities.add(IbTwsExecutionDB.class);
    entities.add(OrderDB.class);
    entities.add(PartDB.class);
    entities.add(PnlLotDB.class);
    entities.add(PriceSnapshotDB.class);
    entities.add(StepDB.class);
    entities.add(StrategyDB.class);
    entities.add(TradeDB.class);
    entities.addAll(otherClasses());
    return entities;
  }

  private List<Class<?>> classesFor(String dbName) {
    var classes = new ArrayList<Class<?>>();
    return classes;
  }

  public List<Class<?>> classesFor(String dbName, boolean defaultServer) {
    var classes = classesFor(dbName);
    if (defaultServer) {
      classes.addAll(defaultEntityClasses());
    }
    return classes;
  }
}
