/*
 * Base for per-backend metastore settings, holding the MetastoreType that MetastoreFactory
 * dispatches on, while subclasses supply the Connection and ConnectionProperties.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api;

import io.milerix.platform.metadb.core.model.entities.environment.metastore.MetastoreType;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public abstract class MetastoreConfiguration {
    private MetastoreType metastoreType;

    public MetastoreConfiguration(MetastoreType metastoreType) {
        this.metastoreType=metastoreType;
    }

    public abstract Connection getConnection();

    public abstract ConnectionProperties getConnectionProperties();

}
