/*
 * Runs a child command described by a config file. The file is named by the first argument and
 * read through the Hadoop FileSystem for that path, so any filesystem scheme Hadoop resolves can
 * serve it. A shutdown hook destroys the child if this JVM is stopped. The child's output streams
 * to this process's own output, and the runner exits with the child's exit code.
 */
package io.milerix.platform.job.dispatcher.core.launcher.emr;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class EMRCommandRunner {
    public static void main(String[] args) throws Exception {
        // With no argument at all, the runner exits with status -1 before touching any filesystem.
        if (args.length < 1) {
            System.err.println("Usage: command-runner executable [args]");
            System.exit(-1);
        }

        String runnerConfigFilePath=args[0];
        System.out.println("Runner config file path: " + runnerConfigFilePath);
        String dataFile;

        // Get the FileSystem instance and read the runner config file through it
        try ( FileSystem fs = new Path(runnerConfigFilePath).getFileSystem(new Configuration());
              InputStream is = fs.open(new Path(runnerConfigFilePath))){
            // The bytes are decoded with the JVM's default charset, so non-ASCII arguments depend
            // on the host's locale settings.
            dataFile = IOUtils.toString(is, Charset.defaultCharset());
        }catch (Exception e){
            // Any failure to resolve, open or read the file is wrapped in an IOException, which
            // ends main.
            throw new IOException(e);
        }

        System.out.println("Runner configurations: \n" +dataFile);
        // The file is a JSON array of the executable and its arguments, each kept whole.
        String[] updatedArgs = new ObjectMapper().readValue(dataFile, String[].class);

        // The hook fires when the JVM is terminated, for example by a signal. It destroys whatever
        // child EMRProcessRunner last started, and does nothing if none has started yet.
        Runtime.getRuntime().addShutdownHook(new Thread(){
            @Override
            public void run() {
                EMRProcessRunner.killChildProcess();
            }
        });

        // The working directory is the current one, and the returned exit code is passed unchanged
        // to System.exit.
        int ret = EMRProcessRunner.exec(updatedArgs, System.out, System.err, new File("."));
        System.err.printf("Command exiting with ret '%d'\n", ret);
        System.exit(ret);
    }
}
