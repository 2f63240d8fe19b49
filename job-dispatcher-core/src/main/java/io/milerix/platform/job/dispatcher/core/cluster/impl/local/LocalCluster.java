/*
 * Runs jobs as child JVM processes on the local machine and tracks each one only by its
 * operating-system process ID. submit builds a classpath and command line from the application and
 * its job, starts the process with its output sent to a log file, and returns a run whose ID is
 * the PID. getApplicationStatus and killApplication read that PID back from the run and call ps
 * and kill to query or end the process. Cluster lifecycle methods either do nothing or throw
 * UnsupportedOperationException, and monitor, cancel and uploadResources throw as well.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.local;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.milerix.platform.common.core.ApplicationState;
import io.milerix.platform.common.core.ResultState;
import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationRun;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationStatus;
import io.milerix.platform.job.dispatcher.core.application.impl.local.LocalApplicationStatus;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterConfiguration;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.cluster.api.PersistentCluster;
import io.milerix.platform.job.dispatcher.core.util.JobDispatcherUtils;
import io.milerix.platform.metadb.core.model.entities.application.Result;
import io.milerix.platform.metadb.core.model.entities.environment.cluster.ClusterStatus;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCluster extends PersistentCluster {

    private static final Logger log = LoggerFactory.getLogger(LocalCluster.class);

    public LocalCluster(ClusterConfiguration clusterConfiguration) {
        super(clusterConfiguration);
    }

    /**
     * These three hooks do nothing here and return at once.
     */
    @Override
    public void stop() {

    }

    @Override
    public void syncClusterState() {

    }

    @Override
    public void stopInteractiveService() {

    }

    /**
     * Creation, update and both forms of termination throw UnsupportedOperationException instead
     * of returning details.
     */
    @Override
    public ClusterDetails create() {
        throw new UnsupportedOperationException("Unsupported operation: create cluster");
    }

    @Override
    public ClusterDetails update() {
        throw new UnsupportedOperationException("Unsupported operation: update cluster");
    }

    @Override
    public ClusterConfiguration getClusterConfiguration() {
        return null;
    }

    @Override
    public void terminate() {
        throw new UnsupportedOperationException("Unsupported operation: terminate cluster");
    }

    @Override
    public void terminateAsync() {
        throw new UnsupportedOperationException("Unsupported operation: terminate cluster");
    }

    @Override
    public ComputeType getComputeType() {
        // Reads the configuration passed to the constructor and stored by the superclass.
        return clusterConfiguration.getComputeType();
    }

    @Override
    public ApplicationRun submit(final Application application) {
        try {
            final Job job = application.getJob();
            String main = job.getMainClass();
            log.info("Got main class {}", main);
            // The serialized configuration is Base64-encoded below, so it reaches the child as one
            // argument with no spaces.
            String appConf = PathUtil.serialize(application.getApplicationConfiguration());
            final AtomicReference<String> param = new AtomicReference<>();
            // Each map value overwrites the reference, so paramsJson ends up as the value of
            // whichever entry the iteration visits last, and it stays null for an empty map. The
            // AtomicReference exists because a lambda cannot assign a local variable.
            application.getJob().getMainClassArgs().forEach((k, v) -> {
                param.set(v);
            });
            String paramsJson = param.get();
            appConf = CommonsUtil.base64Encode(appConf);

            StringBuilder classpathBuilder = new StringBuilder();

            //Add the log4j configuration file for Databricks Connect
            classpathBuilder.append(JobDispatcherUtils.getDatabricksConnectLog4JConf());
            // The classpath order is fixed: the log4j config first, then the Databricks Connect
            // jars for the runtime label, then job dependencies, then platform resources. Earlier
            // entries win when the same class appears twice.
            classpathBuilder.append(":");

            String runtimeVersion = (String) job.getRuntimeVersionProperties().get("label");
            for (String dbJarPath : CommonsUtil.getFileListFromClasspath(JobDispatcherUtils.getDatabricksConnectClasspath(runtimeVersion))) {
                classpathBuilder.append(dbJarPath);
                classpathBuilder.append(":");
            }

            for (final String jarPath : job.getDependentResources(job.getRuntimeResourcesBasePath())) {
                classpathBuilder.append(jarPath);
                classpathBuilder.append(":");
            }

            for (final String jarPath : application.getPlatformDependentResources()) {
                classpathBuilder.append(jarPath);
                classpathBuilder.append(":");
            }
            String classpath = classpathBuilder.toString();
            // Every entry is followed by a colon, so the last one is dropped; for example
            // "conf:a.jar:b.jar:" becomes "conf:a.jar:b.jar".
            if (classpath.endsWith(":")) {
                classpathBuilder.deleteCharAt(classpathBuilder.length() - 1);
                classpath = classpathBuilder.toString();
            }
            String log4jConfigFilePath = System.getProperty("log4j.configuration", "");
            String logsBasePath = System.getProperty("DT_LOGS_BASE_PATH", "");
            String jvmOptions = "";
            // Both logging system properties are forwarded only when both are set. Otherwise
            // jvmOptions stays an empty string.
            if (!StringUtils.isEmpty(log4jConfigFilePath) && !StringUtils.isEmpty(logsBasePath)) {
                jvmOptions = new StringBuilder()
                        .append(" -Dlog4j.configuration=").append(log4jConfigFilePath)
                        .append(" -D").append("DT_LOGS_BASE_PATH")
                        .append("=").append(logsBasePath)
                        .toString();
            }
            String outputFile = CommonsUtil.getLogsBasePath() + "/dt/interactive.out";
            ProcessBuilder processBuilder =
                    new ProcessBuilder("java", "-Xmx512m","-cp", "\"" + classpath + "\"", main, "-appConf", "'" + appConf + "'", "-paramJson", paramsJson, jvmOptions);
            log.info(String.format("launching command: %s", processBuilder.command().toString()));
            // With stderr merged into stdout and both written to interactive.out, the parent never
            // has to drain the child's pipes. Each launch truncates that file.
            processBuilder.redirectErrorStream(true);
            processBuilder.redirectOutput(new File(outputFile));
            Process pr = processBuilder.start();
            ApplicationRun applicationRun = new ApplicationRun();
            // The PID becomes the run ID, and it is the only handle that getApplicationStatus and
            // killApplication use to find the child later.
            long pid = pr.pid();
            log.info("Got PID: {}", pid);
            applicationRun.setRunId(String.valueOf(pid));
            applicationRun.setJob(job);

            return applicationRun;
        } catch (JsonProcessingException e) {
            throw new IWException("Failed to parse application configurations: ", e);
        } catch (IOException e) {
            throw new IWException("Failed to launch child process: ", e);
        }
    }

    @Override
    public ApplicationStatus getApplicationStatus(ApplicationRun applicationRun) {
        log.info("Application PID: {}", applicationRun.getRunId());
        ApplicationStatus status = new LocalApplicationStatus();
        Result result = new Result();
        status.setApplicationRun(applicationRun);
        // The status starts as TERMINATED with a CANCELLED result and changes only when ps lists
        // the PID. So any process that is not running reads as cancelled, whether it finished or
        // failed.
        status.setApplicationState(ApplicationState.TERMINATED);
        result.setEntityRunStatus(ResultState.CANCELLED);
        status.setResult(result);
        try {
            log.info("Getting status for: {}", applicationRun.getRunId());

            String jobPid = applicationRun.getRunId();
            // Runtime.exec splits this string on whitespace, so the run ID must be a bare PID.
            String cmd = "ps -p " + jobPid;
            Runtime rt = Runtime.getRuntime();
            java.lang.Process pr = rt.exec(cmd);
            InputStreamReader isReader = new InputStreamReader(pr.getInputStream());
            BufferedReader bReader = new BufferedReader(isReader);
            String strLine;
            // The PID must appear with a space on each side. The header line never matches, and
            // PID 149 does not match the row " 1490 ? 00:00:00 java". The first match sets RUNNING
            // and stops the reading.
            while ((strLine = bReader.readLine()) != null) {
                log.debug(strLine);
                // In linux, we get the output as below:
                // <pre>
                //  PID TTY          TIME CMD
                //  1490 ?        00:00:00 java
                //</pre>
                // We need to check if the expected jobPid is present in the output.
                if (strLine.contains(" " + jobPid + " ")) {
                    status.setApplicationState(ApplicationState.RUNNING);
                    result.setEntityRunStatus(ResultState.RUNNING);
                    status.setResult(result);
                    break;
                }
            }

            log.info("Application status: {}", status);
            return status;
        } catch (Exception e) {
            throw new IWException("Failed to check application status: ", e);
        }
    }

    @Override
    public ApplicationStatus monitor(ApplicationRun applicationRun) {
        throw new UnsupportedOperationException("Unsupported operation for local cluster");
    }

    @Override
    public boolean killApplication(ApplicationRun applicationRun) {
        try {
            String jobPid = applicationRun.getRunId();
            log.info("Killing the application {}", jobPid);
            // SIGTERM is sent first so the JVM can run its shutdown hooks. kill -9 is tried only
            // if this kill command exits non-zero.
            String cmd = "kill -15 " + jobPid;
            java.lang.Process killProcess = Runtime.getRuntime().exec(cmd);
            // The 20-second bound applies to the kill command, not to the target's exit. If kill
            // is still running, exitValue throws IllegalThreadStateException, and the catch turns
            // that into false.
            killProcess.waitFor(20, TimeUnit.SECONDS);
            // Exit code 0 means the signal was delivered, not that the target has already ended.
            if ( killProcess.exitValue() == 0 ) {
                log.info("Successfully killed application {}", jobPid);
                return true;
            } else {
                log.warn("Failed to gracefully kill. Trying to forcefully kill");
                cmd = "kill -9 " + jobPid;
                killProcess = Runtime.getRuntime().exec(cmd);
                killProcess.waitFor(20, TimeUnit.SECONDS);
                if ( killProcess.exitValue() == 0 ) {
                    log.info("Successfully killed application {}", jobPid);
                    return true;
                }
                log.warn("Unable to kill application {}", jobPid);
                return false;
            }
        } catch (Exception e) {
            // Any exception results in false instead of propagating.
            log.error("Failed to kill application: ", e);
            return false;
        }
    }

    @Override
    public void uploadResources() {
        // killApplication is the only way this class offers to end a run, because cancel also
        // throws.
        throw new UnsupportedOperationException("Unsupported operation for local cluster");
    }

    @Override
    public void cancel(ApplicationRun applicationRun) {
        throw new UnsupportedOperationException("Unsupported operation for local cluster");
    }

    /**
     * close and restart do nothing, and getStatus below returns null, so this class reports no
     * cluster status.
     */
    @Override
    public void close() {

    }

    @Override
    public void restart() {

    }

    @Override
    public ClusterStatus getStatus() {
        return null;
    }


}
