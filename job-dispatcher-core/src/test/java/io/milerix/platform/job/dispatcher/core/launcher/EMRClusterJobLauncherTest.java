package io.milerix.platform.job.dispatcher.core.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings;
import io.milerix.platform.job.dispatcher.example.LineCountJob;

import java.io.FileNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EMRClusterJobLauncher reads appConf and paramJson from its launcher config on s3 (through S3FS, on the cloud-storage
 * stand-in) before it calls the main of the job's class; EMRBatchJobTest runs it to its end.
 */
public class EMRClusterJobLauncherTest {

    @BeforeClass
    public static void settings() throws Exception {
        EMRTestSettings.apply();
    }

    @Test
    public void missingLauncherConfigStopsTheLaunch() {
        try {
            EMRClusterJobLauncher.main(new String[]{"-execClass", LineCountJob.class.getName(), "-b", "emr-staging",
                    "-df", "s3://emr-staging/launch/none.json", "-jobId", "6e0000000000000000000e01"});
            fail();
        } catch (IWException e) {
            assertEquals("Error while trying to launch the job: ", e.getMessage());
            assertTrue(e.getCause().getCause() instanceof FileNotFoundException);
        }
    }
}
