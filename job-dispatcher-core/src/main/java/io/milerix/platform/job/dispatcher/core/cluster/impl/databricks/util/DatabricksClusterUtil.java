/*
 * Resolves Databricks configuration inputs from static configuration and files under the home
 * directory. It picks a job-settings template path by entity type, loads a per-platform JSON
 * defaults file, reads per-runtime Spark defaults into a string map, and replaces ${NAME}
 * placeholders in paths. The methods are independent static helpers that share only the static
 * configuration and the home directory. They fail differently: the template lookup and the JSON
 * defaults throw IWException, the Spark defaults fall back to an empty map, and placeholder
 * resolution returns the input path unchanged.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.JobDispatcherCommonsUtil;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.RuntimeVersionProperties;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksClusterUtil {
    private static final Logger log = LoggerFactory.getLogger(DatabricksClusterUtil.class);

    /**
     * Source, table and table_group map to the ingestion template, and pipeline and
     * pipeline_target map to the dt template. A configured key overrides the default path under
     * the home conf folder. Any other entity type throws, and a null entityType fails on the first
     * equals call.
     */
    public static String getDefaultJobSettingsTemplate(EntityType entityType) {
        if(entityType.equals(EntityType.source) || entityType.equals(EntityType.table) || entityType.equals(EntityType.table_group)) {
            return  IWConf.getStaticConf().getString("databricks_ingestion_template_path", String.format("%s/conf/databricks_ingestion_defaults.json", CommonsUtil.getIWHome()));
        }  else if(entityType.equals(EntityType.pipeline) || entityType.equals(EntityType.pipeline_target)) {
            return  IWConf.getStaticConf().getString("databricks_dt_template_path", String.format("%s/conf/databricks_dt_defaults.json", CommonsUtil.getIWHome()));
        }
        throw new IWException("Default job settings template not found for entity type: " + entityType);
    }

    /**
     * Only azure and aws are handled. The unknown-platform IWException is thrown inside the try,
     * so it is caught and reaches the caller wrapped, as are a missing file and invalid JSON.
     */
    public static JsonObject getDatabricksDefaults(Platform platform) {
        try {
            String defaultsFilePath;
            switch (platform) {
                case azure:
                    defaultsFilePath = IWConf.getStaticConf().getString("databricks_azure_defaults_file_path", String.format("%s/conf/databricks_defaults_azure.json", CommonsUtil.getIWHome()));
                    break;
                case aws:
                    defaultsFilePath = IWConf.getStaticConf().getString("databricks_aws_defaults_file_path", String.format("%s/conf/databricks_defaults_aws.json", CommonsUtil.getIWHome()));
                    break;
                default:
                    throw new IWException(String.format("Unknown platform: %s", platform.name()));
            }
            // Decodes the bytes with the platform default charset.
            String defaultsStr = new String(Files.readAllBytes(Paths.get(defaultsFilePath)));
            return new JsonObject(defaultsStr);
        }catch (Exception e) {
            throw new IWException("Failed to load databricks default configurations: ", e);
        }
    }

    /**
     * The runtime properties choose the folder under conf/sparkconf, and the platform chooses the
     * file name, with no configuration override. For example, azure with folder X reads
     * <home>/conf/sparkconf/X/databricks_azure_spark_defaults.conf. The folder lookup runs outside
     * the try, so its failures propagate.
     */
    public static Map<String, String> getDatabricksSparkConfDefaults(RuntimeVersionProperties runtimeProps, Platform platform) {
        String runtimeResourceFolderName = JobDispatcherCommonsUtil.getRuntimeVersionFolderName(runtimeProps.toMap());
        Map<String, String> sparkProperties;
        try {
            String defaultsFilePath;
            switch (platform) {
                case azure:
                    defaultsFilePath = String.format("%s/conf/sparkconf/%s/databricks_azure_spark_defaults.conf", CommonsUtil.getIWHome(), runtimeResourceFolderName);
                    break;
                case aws:
                    defaultsFilePath = String.format("%s/conf/sparkconf/%s/databricks_aws_spark_defaults.conf", CommonsUtil.getIWHome(), runtimeResourceFolderName);
                    break;
                default:
                    throw new IWException(String.format("Unknown platform: %s", platform.name()));
            }
            Properties sparkProps = new Properties();
            // A missing file is not an error: the Properties stay empty and the result is an empty
            // map.
            if (new File(defaultsFilePath).exists()) {
                try (FileReader reader = new FileReader(defaultsFilePath)) {
                    sparkProps.load(reader);
                }
            }
            // Copies into a HashMap so callers can add or override entries.
            sparkProperties = Maps.newHashMap(Maps.fromProperties(sparkProps));
        } catch (Exception e) {
            log.error("Error while resolving spark conf file path. Please check if spark conf files are present ...", e);
            // An unknown platform or an unreadable file is logged and gives an empty concurrent
            // map, so the caller still receives a mutable map.
            sparkProperties = Maps.newConcurrentMap();
        }

        return sparkProperties;
    }

    /**
     * Collects each distinct ${NAME} placeholder and replaces every occurrence with the
     * environment variable NAME, or with the static configuration value when that variable is
     * unset. For example, "${IW_HOME}/conf" with IW_HOME=/opt/iw gives "/opt/iw/conf". If any name
     * resolves to neither, the original path is returned, not a partly resolved one.
     */
    public static String resolveEnvVariableInPath(String filePath) {
        try {
            String patternString = "\\$\\{(.*?)\\}";
            Pattern pattern = Pattern.compile(patternString);
            String newFilePath = filePath;
            Matcher matcher = pattern.matcher(newFilePath);
            Set<String> envVar = Sets.newHashSet();
            while (matcher.find()) {
                // The reluctant match stops at the first "}", and the substring strips the leading
                // "${" and the trailing "}".
                envVar.add(matcher.group().substring(2, matcher.group().length() - 1));
            }
            String searchPattern = "\\$\\{VAL\\}";
            for (String v : envVar) {
                String envVariable = System.getenv(v);
                if(envVariable == null) {
                    envVariable = IWConf.getStaticConf().getString(v);
                    if(envVariable == null) {
                        throw new IWException("env variable or IW Conf not found: " + v);
                    }
                }
                // quoteReplacement keeps a "$" or "\" in the value from being read as a group
                // reference.
                newFilePath = newFilePath.replaceAll(searchPattern.replace("VAL", v), Matcher.quoteReplacement(envVariable));
            }
            return newFilePath;
        } catch (Exception e) {
            log.error("Error while resolving env variable in file path. Please check if the env variables are set. returning original path ...", e);
            return filePath;
        }
    }
}
