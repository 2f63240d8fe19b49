package io.milerix.platform.job.dispatcher.core.launcher.emr;

import static io.milerix.platform.job.dispatcher.core.cluster.impl.emr.EMRTestSettings.STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * EMRCommandRunner (the EMR step's main) reads its runner config from s3, runs the command it holds and exits with
 * the command's exit code.
 */
public class EMRCommandRunnerTest {

    @Test
    public void runnerExitsWithTheExitCodeOfTheCommandOfItsFile() throws Exception {
        FileUtils.write(new File(STORAGE, "emr-staging/runner/runner-config.txt"), "ls /no/such/folder", "UTF-8");
        File output = File.createTempFile("runner", ".out");
        Process runner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                EMRCommandRunner.class.getName(), "s3://emr-staging/runner/runner-config.txt")
                .redirectErrorStream(true).redirectOutput(output).start();

        assertEquals(2, runner.waitFor());
        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("/no/such/folder") && printed.contains("Command exiting with ret '2'"));
        output.delete();
    }
}
