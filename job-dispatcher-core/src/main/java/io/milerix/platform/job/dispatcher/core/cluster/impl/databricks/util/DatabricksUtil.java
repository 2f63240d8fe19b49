/*
 * Static helpers used when working with Databricks. They provide a bounded retry loop around
 * Retryable tasks that sorts failures by the status text in exception messages, a unique DBFS log
 * path and the cluster log configuration that points at it, the job-settings template lookup by
 * entity type, the run-now submission flag, and ${NAME} placeholder resolution in paths. The
 * helpers share only the static configuration. With the default home, getDbfsLogPath returns a
 * path starting with "/", which is the form getClusterLogConfDTO expects.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.databricks.util;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.level11data.databricks.client.HttpException;
import com.level11data.databricks.client.entities.clusters.ClusterLogConfDTO;
import com.level11data.databricks.client.entities.clusters.DbfsStorageInfoDTO;

import io.milerix.platform.common.clients.Retryable;
import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;

import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksUtil {
    private static final Logger log = LoggerFactory.getLogger(DatabricksUtil.class);

    /**
     * Allows up to 5 counted attempts. HttpExceptions whose message contains 400, 401, 403 or 404
     * fail at once. A 503 with PARTIAL_DELETE retries at once, with no sleep and no count. Other
     * HttpExceptions wait 60 s, and any other exception waits 10 s. Once the count runs out, or the
     * thread is interrupted while waiting, an IWException is thrown.
     */
    public static <Input, Output> Output retry(Retryable<Input, Output> task,  Input args) {
        int retries = 5;
        long interval = 60000l;
        boolean cancelled = false;
        while (!cancelled && (retries > 0)) {
            try {
                Output returnObj = task.runWithRetries(args);
                // The flag is set just before returning, so it plays no part in ending the loop;
                // the counter and the throws do that.
                cancelled = true;
                return returnObj;
            } catch (HttpException e) {
                // Status codes are found by substring match on the whole message text, not by a
                // parsed code.
                if (e.getMessage().contains("400") || e.getMessage().contains("401") || e.getMessage().contains("403") || e.getMessage().contains("404")) {
                    // propagate always throws, so the lines below run only for other messages.
                    Throwables.propagate(e);
                } else if (e.getMessage().contains("503") && e.getMessage().contains("PARTIAL_DELETE")) {
                    log.error("Error. Retrying now", e);
                    log.error("Not reducing retries due to Error code : 503, \"PARTIAL DELETE\"");
                    // Skipping the decrement means the loop repeats for as long as the task keeps
                    // failing this way.
                    continue;
                }
                log.error("Error. retrying in " + interval / 1000 + " seconds ", e);
                retries--;
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e1) {
                    // An interrupted wait stops the retries and keeps the interrupt status.
                    Thread.currentThread().interrupt();
                    throw new IWException("Retryable interrupted while waiting to retry");
                }
            } catch (Exception e) {
                // The 4xx exception rethrown from the HttpException handler is not caught here,
                // because sibling catch blocks do not cover each other.
                log.error("Error. retrying in " + interval / 1000 + " seconds ", e);
                retries--;
                try {
                    Thread.sleep(interval/6);
                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    throw new IWException("Retryable interrupted while waiting to retry");
                }
            }
        }
        // Five counted HTTP failures sleep five times, 5 × 60 s = 300 s, before this throws. The
        // last failure is not attached as the cause.
        throw new IWException(" Retryable failed after all retries");
    }

    /**
     * A random UUID makes each call unique for the same job. For example, with environment_home
     * unset and jobId "j1", this gives "/milerix/logs/job/j1/<uuid>".
     */
    public static String getDbfsLogPath(String jobId) {
        String dbfsHome = IWConf.getStaticConf().getString("environment_home", "/milerix");
        StringBuilder builder = new StringBuilder();
        builder.append(dbfsHome).append("/logs/job/").append(jobId).append("/").append(UUID.randomUUID());
        return builder.toString();
    }

    /**
     * Builds a new DTO pair on each call and sets only the DBFS destination.
     */
    public static ClusterLogConfDTO getClusterLogConfDTO(String dbfsLogPath) {
        DbfsStorageInfoDTO dbfsStorageInfoDTO = new DbfsStorageInfoDTO();
        // Expects a path starting with "/". For example, "/milerix/logs" becomes
        // "dbfs:/milerix/logs".
        dbfsStorageInfoDTO.Destination = String.format("dbfs:%s", dbfsLogPath);
        ClusterLogConfDTO clusterLogConfDTO = new ClusterLogConfDTO();
        clusterLogConfDTO.DBFS = dbfsStorageInfoDTO;
        return clusterLogConfDTO;
    }

    /**
     * Uses the same keys and defaults as the method of the same name in DatabricksClusterUtil, so
     * both give the same path for an entity type.
     */
    public static String getDefaultJobSettingsTemplate(EntityType entityType) {
        if(entityType.equals(EntityType.source) || entityType.equals(EntityType.table) || entityType.equals(EntityType.table_group)) {
            return  IWConf.getStaticConf().getString("databricks_ingestion_template_path", String.format("%s/conf/databricks_ingestion_defaults.json", CommonsUtil.getIWHome()));
        }  else if(entityType.equals(EntityType.pipeline) || entityType.equals(EntityType.pipeline_target)) {
            return  IWConf.getStaticConf().getString("databricks_dt_template_path", String.format("%s/conf/databricks_dt_defaults.json", CommonsUtil.getIWHome()));
        }
        throw new IWException("default job settings template not found for entityType: " + entityType);
    }

    /**
     * The read defaults to false, and a failed read is logged and also gives false, so callers
     * never see an exception from here.
     */
    public static boolean runNowSubmissionModeEnabled() {
        try {
            return IWConf.getStaticConf().getBoolean("databricks_submit_run_now_enabled", false);
        } catch (Exception e) {
            log.error("Failed to retrieve databricks job submission mode: ", e);
        }
        return false;
    }

    /**
     * Same algorithm as DatabricksClusterUtil.resolveEnvVariableInPath: the environment is checked
     * first, then the static configuration, and any failure returns the input unchanged.
     */
    public static String resolveEnvVariableInPath(String filePath) {
        try {
            String patternString = "\\$\\{(.*?)\\}";
            Pattern pattern = Pattern.compile(patternString);
            String newFilePath = filePath;
            Matcher matcher = pattern.matcher(newFilePath);
            Set<String> envVar = Sets.newHashSet();
            while (matcher.find()) {
                // Strips "${" and "}" from the reluctant match, which ends at the first "}".
                envVar.add(matcher.group().substring(2, matcher.group().length() - 1));
            }
            String searchPattern = "\\$\\{VAL\\}";
            for (String v : envVar) {
                String envVariable = System.getenv(v);
                if (envVariable == null) {
                    envVariable = IWConf.getStaticConf().getString(v);
                    if (envVariable == null) {
                        throw new IWException("env variable or IW Conf not found. " + v);
                    }
                }
                // quoteReplacement keeps "$" and "\" in the resolved value literal.
                newFilePath = newFilePath.replaceAll(searchPattern.replace("VAL", v), Matcher.quoteReplacement(envVariable));
            }
            return newFilePath;
        } catch (Exception e) {
            log.error("Error while resolving env variable in file path. Please check if the env variables are set. returning original path ...", e);
            return filePath;
        }
    }
}
