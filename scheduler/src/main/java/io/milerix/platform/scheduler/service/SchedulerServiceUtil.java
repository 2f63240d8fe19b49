/*
 * Holds one lazily created Quartz scheduler for the process, backed by a MongoDB job store, plus a
 * cached config lookup. getScheduler builds the scheduler from getSchedulerProperties on the first
 * call. On every call it starts the scheduler if it has not yet been started, so callers always
 * receive a started instance.
 */
package io.milerix.platform.scheduler.service;

import io.milerix.platform.common.config.IWConf;
import io.milerix.platform.common.util.MongoConnectionUtil;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulerServiceUtil {

    /**
     * Static, so every SchedulerService shares this one scheduler and its job store.
     */
    private static Scheduler scheduler;
    private static String iwCliScript;
    private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerServiceUtil.class.getName());

    public static String getApiVersion() {
        return "/api/v1/scheduler";
    }

    public static Scheduler getScheduler() throws SchedulerException {
        // Created only on the first call; later calls reuse the same instance.
        if (scheduler == null) {
            StdSchedulerFactory factory = new StdSchedulerFactory();
            Properties properties = getSchedulerProperties();
            factory.initialize(properties);
            LOGGER.info("Scheduler initialized...");
            scheduler = factory.getScheduler();
        }
        // Checked on every call, so start() runs only when the scheduler has not yet been started.
        if (scheduler.isStarted()) {
            LOGGER.info("Scheduler is already running");
        } else {
            LOGGER.info("Scheduler is not running. Starting now...");
            scheduler.start();
        }
        return scheduler;
    }

    public static Properties getSchedulerProperties() {
        // The store URI and database name both come from the Mongo client configuration; the
        // database name is read from its "quartzMetadbName" property.
        Properties mongoProperties = MongoConnectionUtil.getMongoClientConf();
        Properties props = new Properties();
        props.put("org.quartz.jobStore.class", "com.novemberain.quartz.mongodb.MongoDBJobStore");
        props.put("org.quartz.jobStore.mongoUri", MongoConnectionUtil.getQuartzMongoURI(mongoProperties));
        props.put("org.quartz.jobStore.dbName", mongoProperties.getProperty("quartzMetadbName"));
        props.put("org.quartz.jobStore.collectionPrefix", "iw_scheduler");
        // One worker thread means jobs fired by this scheduler run one at a time.
        props.put("org.quartz.threadPool.threadCount", "1");
        return props;
    }

    public static String getIwCliScript() {
        // Read from the static configuration on first use, then served from the cached field.
        if (iwCliScript == null) {
            iwCliScript = IWConf.getStaticConf().getString("iw_cli_cmd");
        }
        return iwCliScript;
    }

}
