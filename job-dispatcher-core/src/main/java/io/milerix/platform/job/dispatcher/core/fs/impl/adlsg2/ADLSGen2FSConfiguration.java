/*
 * Builds the Hadoop settings for ADLS Gen2 storage from the connection held in the storage
 * configuration's model. fsConfigurationProperties assembles the property map: abfs and abfss
 * class mappings for local access, credentials for the chosen authentication mechanism, and flags
 * that disable the file-system cache. hdfsConfiguration turns that map into a Hadoop
 * Configuration, and storageBasePath forms the root URI from the same connection. Every call
 * rebuilds its result from the storage model, so the class keeps no state of its own between
 * calls.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.adlsg2;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.Constants;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.AuthenticationMechanism;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen2.ADLSGen2ConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen2.ADLSGen2StorageModel;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADLSGen2FSConfiguration extends FSConfiguration {
    private static final Logger log = LoggerFactory.getLogger(ADLSGen2FSConfiguration.class);

    public ADLSGen2FSConfiguration(StorageConfiguration storageConfiguration) {
        super(storageConfiguration);
    }

    public ADLSGen2FSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
        super(storageConfiguration, accessPoint);
    }

    @Override
    public String storageBasePath() {
        // The storage model must be an ADLSGen2StorageModel, or the cast throws
        // ClassCastException. The scheme is joined to the file system name with nothing in
        // between, so it must already carry its "://" separator for the URI to take the documented
        // shape.
        ADLSGen2ConnectionModel connectionModel = ((ADLSGen2StorageModel) this.storageConfiguration.getStorageModel()).getConnection();
        //eg: "abfs://fileSystem@accountName.dfs.core.windows.net/"
        return String.format("%s%s@%s/", connectionModel.getScheme(), connectionModel.getFileSystem(),
                Constants.getAzureDFSSuffix(connectionModel.getStorageAccountName(),this.storageConfiguration.getStorageModel().getSupportGovCloud()));
    }

    @Override
    public Configuration hdfsConfiguration() {
        Configuration conf = new Configuration();
        // Each call builds a fresh Configuration from a freshly assembled map. Entries whose value
        // is null, such as a missing credential, are skipped with a warning rather than passed to
        // Configuration.set.
        fsConfigurationProperties().forEach((key, value) -> {
            if (value != null) {
                conf.set(key, value);
            } else {
                log.warn("{} key value is null", key);
            }
        });
        return conf;
    }

    @Override
    public IWConfiguration fsConfigurationProperties() {
        IWConfiguration configuration = new IWConfiguration();
        ADLSGen2ConnectionModel adlsGen2ConnectionModel = ((ADLSGen2StorageModel) this.storageConfiguration.getStorageModel()).getConnection();
        AuthenticationMechanism authenticationMechanism = adlsGen2ConnectionModel.getAuthenticationMechanism();
        // Scheme-to-class mappings for abfs and abfss are set only for local access. Other access
        // points rely on whatever the loaded Hadoop configuration provides. An implementation the Hadoop settings
        // name for abfs/abfss is kept.
        if (isFSAccessOnLocal()) {
            configuration.put("fs.AbstractFileSystem.abfs.impl", "org.apache.hadoop.fs.azurebfs.Abfs");
            configuration.put("fs.AbstractFileSystem.abfss.impl", "org.apache.hadoop.fs.azurebfs.Abfss");
            // new Configuration() loads Hadoop's default resources, so get returns any
            // fs.abfs.impl already configured there and falls back to the AzureBlobFileSystem
            // class only when none is set.
            configuration.put("fs.abfs.impl", new Configuration().get("fs.abfs.impl", "org.apache.hadoop.fs.azurebfs.AzureBlobFileSystem"));
            configuration.put("fs.abfss.impl", new Configuration().get("fs.abfss.impl", "org.apache.hadoop.fs.azurebfs.SecureAzureBlobFileSystem"));
        }
        // The gov-cloud flag goes to every property-name builder and to the token base URL, so key
        // names and the endpoint follow the same cloud.
        Boolean supportGovCloud = this.storageConfiguration.getStorageModel().getSupportGovCloud();
        // Only access_key and service_principal are handled. Any other mechanism ends in the
        // IWException below, before the cache flags are added.
        if (authenticationMechanism.equals(AuthenticationMechanism.access_key)) {
            // Access-key authentication writes a single account-scoped property, holding the
            // connection's access key name value.
            configuration.put(Constants.getAzureAccountKeyProperty(adlsGen2ConnectionModel.getStorageAccountName(),supportGovCloud),
                    adlsGen2ConnectionModel.getAccessKeyName());
        } else if (authenticationMechanism.equals(AuthenticationMechanism.service_principal)) {
            // Service-principal authentication writes five account-scoped properties: OAuth as the
            // auth type, the client-credentials token provider, the application id as the client
            // id, the service credential as the secret, and the token endpoint.
            String storageName = adlsGen2ConnectionModel.getStorageAccountName();
            configuration.put(Constants.getAzureAuthTypeGen2Property(storageName,supportGovCloud),
                    "OAuth");

            configuration.put(Constants.getAzureOAuthProviderTypeGen2Property(storageName,supportGovCloud),
                    "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider");

            configuration.put(Constants.getAzureOAuthClientIdGen2Property(storageName,supportGovCloud),
                    adlsGen2ConnectionModel.getApplicationId());

            configuration.put(Constants.getAzureOAuthClientSecretGen2Property(storageName,supportGovCloud),
                    adlsGen2ConnectionModel.getServiceCredential());

            // The endpoint is the OAuth base URL, then the directory id, then "oauth2/token". For
            // example, a base "B" and a directory "D" give "B/D/oauth2/token".
            configuration.put(Constants.getAzureOAuthClientEndPointGen2Property(storageName,supportGovCloud),
                    String.format("%s/%s/oauth2/token", Constants.getOAuthRefreshBaseUrl(supportGovCloud),
                            adlsGen2ConnectionModel.getDirectoryId()));

        } else {
            throw new IWException(String.format("Unsupported authentication mechanism: %s", authenticationMechanism));
        }
        // With the cache disabled, Hadoop's FileSystem.get builds a new abfs or abfss instance
        // instead of returning a cached one for the same scheme and authority. That way each
        // instance picks up the credentials set here.
        configuration.put("fs.abfs.impl.disable.cache", "true");
        configuration.put("fs.abfss.impl.disable.cache", "true");
        return configuration;
    }
}
