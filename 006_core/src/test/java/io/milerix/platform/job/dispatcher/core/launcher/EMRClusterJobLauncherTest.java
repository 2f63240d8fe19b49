package io.milerix.platform.job.dispatcher.core.launcher;

import static io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings;
import io.milerix.platform.job.dispatcher.example.LineCountJob;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EMRClusterJobLauncher reads appConf and paramJson from its launcher config on s3 (through S3FS, on the cloud-storage
 * stand-in) and calls the main of the job's class with them.
 */
public class EMRClusterJobLauncherTest {

    @BeforeClass
    public static void settings() throws Exception {
        EMRTestSettings.apply();
        FileUtils.deleteDirectory(new File(STORAGE, "emr-staging/launch"));
        FileUtils.write(new File(STORAGE, "emr-staging/launch/lines.txt"), "one\ntwo\n", "UTF-8");
        FileUtils.write(new File(STORAGE, "emr-staging/launch/launcher-config.json"), new JsonObject()
                .put("appConf", LauncherTestSettings.appConf("6e0000000000000000000e01"))
                .put("paramJson", "{\"input\":\"s3://emr-staging/launch/lines.txt\",\"output\":\"s3://emr-staging/launch/count.json\"}")
                .encode(), "UTF-8");
    }

    private static void launch(String launcherConfig) {
        EMRClusterJobLauncher.main(new String[]{"-execClass", LineCountJob.class.getName(), "-b", "emr-staging",
                "-df", launcherConfig, "-jobId", "6e0000000000000000000e01"});
    }

    @Test
    public void launcherCallsTheJobsMainWithItsConfiguration() throws Exception {
        launch("s3://emr-staging/launch/launcher-config.json");
        assertEquals("{\"lines\":2}", new String(Files.readAllBytes(new File(STORAGE, "emr-staging/launch/count.json").toPath())));
    }

    @Test
    public void missingLauncherConfigStopsTheLaunch() {
        try {
            launch("s3://emr-staging/launch/none.json");
            fail();
        } catch (IWException e) {
            assertEquals("Error while trying to launch the job: ", e.getMessage());
            assertTrue(e.getCause().getCause() instanceof FileNotFoundException);
        }
    }
}
