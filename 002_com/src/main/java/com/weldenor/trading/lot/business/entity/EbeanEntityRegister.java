package com.weldenor.trading.lot.business.entity;

import com.weldenor.trading.lot.business.entity.util.InstantScalarTypeConverter;
import com.weldenor.trading.lot.business.entity.util.LocalDateScalarTypeConverter;
import com.weldenor.trading.lot.business.entity.util.XBigNumScalarTypeConverter;

import io.ebean.config.EntityClassRegister;
import io.ebean.config.ModuleInfo;
import io.ebean.typequery.Generated;

import java.util.ArrayList;
import java.util.List;

@Generated("io.ebean.querybean.kotlin-generator")
@ModuleInfo(
  other = {
    "com.weldenor.trading.lot.business.entity.util.InstantScalarTypeConverter",
    "com.weldenor.trading.lot.business.entity.util.LocalDateScalarTypeConverter",
    "com.weldenor.trading.lot.business.entity.util.XBigNumScalarTypeConverter"
  },
  entities = {
    "com.weldenor.trading.lot.business.entity.AccountDB",
    "com.weldenor.trading.lot.business.entity.AccountExecutionDB",
    "com.weldenor.trading.lot.business.entity.ConfigDB",
    "com.weldenor.trading.lot.business.entity.ConnectionDB",
    "com.weldenor.trading.lot.business.entity.CronJobDB",
    "com.weldenor.trading.lot.business.entity.ExchangeDB",
    "com.weldenor.trading.lot.business.entity.ExchangeSymbolDB",
    "com.weldenor.trading.lot.business.entity.ExecutionDB",
    "com.weldenor.trading.lot.business.entity.GenericContainerDB",
    "com.weldenor.trading.lot.business.entity.GenericValueDB",
    "com.weldenor.trading.lot.business.entity.LogEntryDB",
    "com.weldenor.trading.lot.business.entity.PartDB",
    "com.weldenor.trading.lot.business.entity.StepDB",
    "com.weldenor.trading.lot.business.entity.StrategyDB",
    "com.weldenor.trading.lot.business.entity.SymbolDB",
    "com.weldenor.trading.lot.business.entity.SymbolListDB",
    "com.weldenor.trading.lot.business.entity.SymbolListItemDB",
    "com.weldenor.trading.lot.business.entity.TradeDB",
    "com.weldenor.trading.lot.business.entity.TradePartDB",
    "com.weldenor.trading.lot.business.entity.UserDB",
    "com.weldenor.trading.lot.business.entity.WorkspaceDB"
  }
)
public class EbeanEntityRegister implements EntityClassRegister {

  private List<Class<?>> otherClasses() {
    List<Class<?>> others = new ArrayList<>();
    others.add(InstantScalarTypeConverter.class);
    others.add(LocalDateScalarTypeConverter.class);
    others.add(XBigNumScalarTypeConverter.class);
    return others;
  }

  private List<Class<?>> defaultEntityClasses() {
    List<Class<?>> entities = new ArrayList<>();
    entities.add(AccountDB.class);
    entities.add(AccountExecutionDB.class);
    entities.add(ConfigDB.class);
    entities.add(ConnectionDB.class);
    entities.add(CronJobDB.class);
    entities.add(ExchangeDB.class);
    entities.add(ExchangeSymbolDB.class);
    entities.add(ExecutionDB.class);
    entities.add(GenericContainerDB.class);
    entities.add(GenericValueDB.class);
    entities.add(LogEntryDB.class);
    entities.add(PartDB.class);
    entities.add(StepDB.class);
    entities.add(StrategyDB.class);
    entities.add(SymbolDB.class);
    entities.add(SymbolListDB.class);
    entities.add(SymbolListItemDB.class);
    entities.add(TradeDB.class);
    entities.add(TradePartDB.class);
    entities.add(UserDB.class);
    entities.add(WorkspaceDB.class);
    entities.addAll(otherClasses());
    return entities;
  }

  private List<Class<?>> classesFor(String dbName) {
    List<Class<?>> entities = new ArrayList<>();
    return entities;
  }

  @Override
  public List<Class<?>> classesFor(String dbName, boolean defaultServer) {
    List<Class<?>> classes = classesFor(dbName);
    if (defaultServer) classes.addAll(defaultEntityClasses());
    return classes;
  }
}
