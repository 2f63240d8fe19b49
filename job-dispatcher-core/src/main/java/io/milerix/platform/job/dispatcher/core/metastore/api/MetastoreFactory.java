/*
 * Turns stored metastore settings into working objects in two steps. getMetastoreConfiguration
 * builds a configuration from a MetastoreModel, and getMetastore combines that configuration with
 * an Engine to produce a Metastore. Both methods support only the hive type, and any other type
 * raises IWException naming it.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.HiveMetastore;
import io.milerix.platform.job.dispatcher.core.metastore.impl.hive.HiveMetastoreConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreModel;
import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreType;

/**
 * A factory class for metastore. Use this class to get the type of metastore to be used
 */
public class MetastoreFactory {

  /**
   * The return type is the raw Metastore, so callers receive it without a type argument.
   */
  public static Metastore getMetastore(MetastoreConfiguration metastoreConfiguration, Engine engine) {
    // A null metastore type throws NullPointerException here rather than IWException.
    if (metastoreConfiguration.getMetastoreType().equals(MetastoreType.hive)) return new HiveMetastore(metastoreConfiguration, engine);
    else throw new IWException(String.format("Unsupported metastore type: %s", metastoreConfiguration.getMetastoreType().name()));
  }

  public static MetastoreConfiguration getMetastoreConfiguration(MetastoreModel metastoreModel) {
    MetastoreType metastoreType = metastoreModel.getMetastoreType();
    // Switching on a null type likewise throws NullPointerException before reaching the default
    // branch.
    switch(metastoreType) {
      case hive:
        return new HiveMetastoreConfiguration(metastoreModel);
      default:
        throw new IWException(String.format("Unsupported metastore type: %s", metastoreModel.getMetastoreType().name()));
    }
  }
}
