package io.milerix.platform.metadb.core.model.entities.environment.storage.adls;

/**
 * How ADLS is reached: an account key or a service principal (OAuth).
 */
public enum AuthenticationMechanism {
    access_key, service_principal
}
