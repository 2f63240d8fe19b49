/*
 * Builds the platform settings in two layers. getStaticConf loads conf.properties under the IW
 * home once per JVM and puts system properties in front of it. getConfig builds a new composite on
 * every call, reading MetaDB each time and placing the admin overrides in front of that static
 * layer. A key is therefore answered first by an admin override, then by a system property, then
 * by the file. When MetaDB cannot be read, getConfig returns the static layer alone.
 */
package io.milerix.platform.common.config;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.common.util.Constants;
import io.milerix.platform.common.util.MongoConnectionUtil;

import java.nio.file.Paths;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's settings: $IW_HOME/conf/conf.properties, where a system property of the same name
 * takes precedence. getConfig() adds the admin overrides kept in MetaDB
 * (configs{name: iw_conf_default}.configs.&lt;key&gt;.value) over them.
 */
public class IWConf {

    private static final Logger LOGGER = LoggerFactory.getLogger(IWConf.class);
    private static Configuration staticConf;

    /**
     * Synchronized so that concurrent first calls load the file only once; if loading fails,
     * staticConf stays null and the next call tries again.
     */
    public static synchronized Configuration getStaticConf() {
        if (staticConf == null) {
            try {
                PropertiesConfiguration file = new PropertiesConfiguration();
                // With delimiter parsing on, a value such as a,b is read as a two-element list.
                file.setDelimiterParsingDisabled(false);
                file.load(Paths.get(CommonsUtil.getIWHome(), "conf", "conf.properties").toFile());
                CompositeConfiguration conf = new CompositeConfiguration();
                // CompositeConfiguration answers from the first member that holds the key, so
                // adding system properties before the file makes them win.
                conf.addConfiguration(new SystemConfiguration());
                conf.addConfiguration(file);
                staticConf = conf;
            } catch (ConfigurationException e) {
                throw new IllegalStateException("Unable to read conf.properties under IW_HOME", e);
            }
        }
        return staticConf;
    }

    public static Configuration getConfig() {
        CompositeConfiguration conf = new CompositeConfiguration();
        try {
            DBObject doc = MongoConnectionUtil.getConfigs(Constants.C_CONF, new BasicDBObject("name", Constants.CONF_DOC_KEY));
            if (doc != null && doc.get(Constants.C_CONF) instanceof DBObject) {
                BaseConfiguration overrides = new BaseConfiguration();
                DBObject configs = (DBObject) doc.get(Constants.C_CONF);
                for (String key : configs.keySet()) {
                    // Entries that are not objects, or that have no value, are skipped instead of
                    // becoming null overrides.
                    if (configs.get(key) instanceof DBObject && ((DBObject) configs.get(key)).get(Constants.VALUE_KEY) != null) {
                        overrides.setProperty(key, ((DBObject) configs.get(key)).get(Constants.VALUE_KEY));
                    }
                }
                conf.addConfiguration(overrides);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Admin configurations could not be read from MetaDB: {}", e.getMessage());
        }
        conf.addConfiguration(getStaticConf());
        return conf;
    }
}
