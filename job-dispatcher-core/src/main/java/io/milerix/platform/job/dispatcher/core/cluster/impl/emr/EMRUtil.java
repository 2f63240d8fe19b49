/*
 * Loads EMR default settings from files under the platform home. getEMRDefaults reads a JSON file
 * whose path can be overridden by configuration. getEMRSparkDefaults reads Spark properties for
 * one runtime version, and a missing file yields an empty map. Every failure is rethrown as an
 * IWException.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import com.google.common.collect.Maps;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;

public class EMRUtil {

    public static JsonObject getEMRDefaults() {
        try {
            String defaultsFilePath = IWConf.getStaticConf().getString(
              "emr_defaults_file_path", String.format("%s/conf/emr_defaults.json", CommonsUtil.getIWHome()));
            // The whole file is read and decoded with the platform default charset before being
            // parsed as JSON.
            String defaultsStr = new String(Files.readAllBytes(Paths.get(defaultsFilePath)));
            return new JsonObject(defaultsStr);

        } catch (Exception e) {
            throw new IWException("Failed to load EMR default configurations: ", e);
        }
    }

    public static Map<String, String> getEMRSparkDefaults(RuntimeVersionProperties runtimeVersionProperties) {
        try {
            // The runtime version properties choose the subfolder under conf/sparkconf that holds
            // the defaults for that version.
            String runtimeFolderName = JobDispatcherCommonsUtil.getRuntimeVersionFolderName(runtimeVersionProperties.toMap());
            String defaultsFilePath = String.format("%s/conf/sparkconf/%s/emr_spark_defaults.conf",
                    CommonsUtil.getIWHome(), runtimeFolderName);
            Properties sparkProps = new Properties();
            // A missing defaults file is not an error; the properties simply stay empty.
            if(new File(defaultsFilePath).exists()) {
                try (FileReader reader = new FileReader(defaultsFilePath)) {
                    sparkProps.load(reader);
                }
            }
            // The properties are copied into a mutable HashMap, because Guava's fromProperties
            // returns an immutable map.
            return Maps.<String, String>newHashMap(Maps.fromProperties(sparkProps));
        } catch (Exception e) {
            throw new IWException("Failed to load dataproc default configurations: ", e);
        }
    }
}
