/*
 * Turns an ADLS Gen1 storage model into the Hadoop properties and base path needed to open that
 * store. fsConfigurationProperties builds the property map from the connection's authentication
 * mechanism and the access point. hdfsConfiguration copies that map into a fresh Hadoop
 * Configuration, so both reflect the model at the time of the call.
 */
package io.milerix.platform.job.dispatcher.core.fs.impl.adlsg1;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.Constants;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.fs.api.FSConfiguration;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageConfiguration;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.AuthenticationMechanism;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen1.ADLSGen1ConnectionModel;
import io.milerix.platform.metadb.core.model.entities.environment.storage.adls.gen1.ADLSGen1StorageModel;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADLSGen1FSConfiguration extends FSConfiguration {
    private static final Logger log = LoggerFactory.getLogger(ADLSGen1FSConfiguration.class);

    public ADLSGen1FSConfiguration(StorageConfiguration storageConfiguration) {
        super(storageConfiguration);
    }

    public ADLSGen1FSConfiguration(StorageConfiguration storageConfiguration, FSAccessPoint accessPoint) {
        super(storageConfiguration, accessPoint);
    }

    @Override
    public String storageBasePath() {
        ADLSGen1ConnectionModel connectionModel = ((ADLSGen1StorageModel)storageConfiguration.getStorageModel()).getConnection();
        return String.format("%s%s.azuredatalakestore.net/",
                connectionModel.getScheme(),
                connectionModel.getStorageAccountName());
    }

    @Override
    public Configuration hdfsConfiguration() {
        Configuration conf = new Configuration();
        fsConfigurationProperties()
                .forEach((key, value) -> {
                    // Null values are logged and left unset, so a missing credential field
                    // surfaces only as this warning.
                    if (value != null)
                        conf.set(key, value);
                    else
                        log.warn("{} key value is null", key);
                });
        return conf;
    }

    @Override
    public IWConfiguration fsConfigurationProperties() {
        IWConfiguration configuration = new IWConfiguration();
        ADLSGen1ConnectionModel adlsGen1ConnectionModel = ((ADLSGen1StorageModel)storageConfiguration.getStorageModel()).getConnection();
        AuthenticationMechanism authenticationMechanism = adlsGen1ConnectionModel.getAuthenticationMechanism();

        // Throws NullPointerException when the access point is null. An implementation the Hadoop settings name for
        // adl is kept.
        if (isFSAccessOnLocal()) {
            configuration.put("fs.AbstractFileSystem.adl.impl", "org.apache.hadoop.fs.adl.Adl");
            // A value for fs.adl.impl found in the default Hadoop resources takes precedence over
            // the built-in class name.
            configuration.put("fs.adl.impl", new Configuration().get("fs.adl.impl", "org.apache.hadoop.fs.adl.AdlFileSystem"));
        }
        Boolean supportGovCloud = storageConfiguration.getStorageModel().getSupportGovCloud();
        // A null mechanism throws NullPointerException here; anything other than access_key or
        // service_principal reaches the IWException below.
        if (authenticationMechanism.equals(AuthenticationMechanism.access_key)) {
            configuration.put(Constants.getAzureAccountKeyProperty(adlsGen1ConnectionModel.getStorageAccountName(), supportGovCloud),
                    adlsGen1ConnectionModel.getAccessKeyName());
        }
        else if (authenticationMechanism.equals(AuthenticationMechanism.service_principal)) {
            configuration.put("dfs.adls.oauth2.access.token.provider.type",
                    "ClientCredential");
            configuration.put("dfs.adls.oauth2.client.id",
                    adlsGen1ConnectionModel.getApplicationId());
            configuration.put("dfs.adls.oauth2.credential",
                    adlsGen1ConnectionModel.getServiceCredential());
            // The token URL is the base URL, the directory id and oauth2/token joined by slashes,
            // with the base chosen by the gov-cloud flag.
            configuration.put("dfs.adls.oauth2.refresh.url",
                    String.format("%s/%s/oauth2/token",
                            Constants.getOAuthRefreshBaseUrl(supportGovCloud),
                            adlsGen1ConnectionModel.getDirectoryId()));
        }
        else {
            throw new IWException(String.format("Unsupported authentication mechanism: %s",
                    authenticationMechanism.toString()));
        }

        // Disabling the cache makes each lookup of an adl file system build a new instance, so
        // closing one HDFS wrapper does not close another's.
        configuration.put("fs.adl.impl.disable.cache", "true");
        return configuration;
    }
}
