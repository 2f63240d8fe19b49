/*
 * Runs ClusterJobLauncher.main inside the test JVM with the arguments the dispatcher passes, then
 * checks what LineCountJob left behind. That is its count file in the lake folder, plus the
 * partition and row statistics of its table on the Spark session still active afterwards.
 * settings() prepares the input file once, and appConf builds the encoded configuration argument.
 */
package io.milerix.platform.job.dispatcher.core.launcher;

import static io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings;
import io.milerix.platform.job.dispatcher.core.configuration.ApplicationConfiguration;
import io.milerix.platform.job.dispatcher.core.configuration.DispatcherConfiguration;
import io.milerix.platform.job.dispatcher.example.LineCountJob;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.SparkSession;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ClusterJobLauncher builds the cluster-side runtime context from appConf (cluster file system, Spark engine on local
 * Spark, data lake on the cloud-storage stand-in, Hive metastore) and runs the job's execute, whose HiveMetastore
 * statements (create database and table, MSCK REPAIR, COUNT, ANALYZE) run on that Spark.
 */
public class ClusterJobLauncherTest {

    @BeforeClass
    public static void settings() throws Exception {
        // Applied before anything is written under STORAGE.
        EMRTestSettings.apply();
        // Removing the folder first keeps an old count.json from satisfying the check.
        FileUtils.deleteDirectory(new File(STORAGE, "emr-lake/launcher"));
        FileUtils.write(new File(STORAGE, "emr-lake/launcher/in.txt"), "one\ntwo\nthree\n", "UTF-8");
    }

    /** The application configuration that the dispatcher sends to the cluster for a job of the EMR seed. */
    private static String appConf(String jobId) throws Exception {
        ApplicationConfiguration configuration = new ApplicationConfiguration();
        // The template comes from the job's seeded configuration, so the job id must exist in the
        // seed.
        configuration.setEnvironmentTemplate(new DispatcherConfiguration(jobId).getEnvironmentTemplate());
        configuration.setEntityType(EntityType.source);
        configuration.setApplicationType(ApplicationType.BATCH);
        // Serialized and then base64-encoded, so the whole configuration travels as one
        // command-line argument.
        return CommonsUtil.base64Encode(PathUtil.serialize(configuration));
    }

    @Test
    public void launcherRunsTheJobsHiveStatementsOnLocalSpark() throws Exception {
        // An absolute local path, so the partition folder the job creates can be checked on disk
        // below.
        String location = new File(EMRTestSettings.SPARK, "tables/lines").getAbsolutePath();
        String params = "{\"input\":\"s3a://emr-lake/launcher/in.txt\",\"output\":\"s3a://emr-lake/launcher/count.json\","
                + "\"table\":\"sales.lines\",\"day\":\"2024-05-01\",\"location\":\"" + location + "\"}";
        // The same job id goes into appConf and into -jobId.
        ClusterJobLauncher.main(new String[]{"-paramJson", params, "-execClass", LineCountJob.class.getName(),
                "-appConf", appConf("6e0000000000000000000e01"), "-jobId", "6e0000000000000000000e01"});

        // Three input lines give {"lines":3}.
        assertEquals("{\"lines\":3}", new String(Files.readAllBytes(new File(STORAGE, "emr-lake/launcher/count.json").toPath())));
        // The launcher leaves its session active in this JVM, so the same catalog answers these
        // queries.
        SparkSession spark = SparkSession.active();
        assertEquals("day=2024-05-01", spark.sql("SHOW PARTITIONS sales.lines").first().getString(0));
        String statistics = spark.sql("DESCRIBE TABLE EXTENDED sales.lines").filter("col_name = 'Statistics'").first().getString(1);
        // The Statistics value ends with the row count that ANALYZE recorded, here "3 rows".
        assertTrue(statistics, statistics.endsWith("3 rows"));
        assertTrue(new File(location, "day=2024-05-01").isDirectory());
    }
}
