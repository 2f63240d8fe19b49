/*
 * Turns an application into an EMR AddJobFlowStepsRequest holding a single step.
 * createRunNowRequest calls createSparkJarTask, which first writes two files to the cluster
 * filesystem under a per-job, per-entity launcher_conf directory in the staging bucket. It then
 * builds a step that runs EMRCommandRunner from the dispatcher-core jar, with the runner file's
 * path as its only argument. getJobParams supplies the launcher file's content: the base64 form of
 * the serialized application configuration, plus the value of the last main-class argument
 * visited. The staging bucket is read from whichever compute model is configured, emr or
 * emrInteractive.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.emr;

import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.commons.util.Constants;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.job.dispatcher.core.launcher.EMRClusterJobLauncher;
import io.milerix.platform.job.dispatcher.core.launcher.emr.EMRCommandRunner;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.emr.EMRInteractiveComputeEngineModel;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EMRSubmitRequest {
    private static final Logger log = LoggerFactory.getLogger(EMRSubmitRequest.class);
    private final Application application;
    private static final String LAUNCHER_CONFIG_FILE = "launcher-config.json";
    private static final String RUNNER_CONFIG_FILE = "runner-config.txt";
    /**
     * Local path of the dispatcher-core jar under the platform home; it is turned into its remote
     * path in the staging bucket when the command is built.
     */
    private static final String DISPATCHER_CORE_LOCAL_PATH = PathUtil
            .combinePath(CommonsUtil.getPlatformHome().toString(), "bin", "dispatcher-core.jar");

    public EMRSubmitRequest(final Application application) {
        this.application = application;
    }

    public JsonObject getJobParams() {
        JsonObject jobParams = new JsonObject();
        // An AtomicReference lets the lambda set the value. After forEach it holds the value of
        // the last entry visited, and it stays null for an empty map.
        AtomicReference<String> param = new AtomicReference<>();
        Job job = application.getJob();
        job.getMainClassArgs().forEach((k, v) -> {
            param.set(v);
        });

        String appConf;
        try {
            // The configuration is serialized and then base64-encoded; only a
            // JsonProcessingException is caught and wrapped.
            appConf = PathUtil.serialize(application.getApplicationConfiguration());
            log.debug("Application configuration to be sent on the cluster: {} ",
                    application.getApplicationConfiguration().toString());
            appConf = CommonsUtil.base64Encode(appConf);
        } catch (JsonProcessingException e) {
            throw new IWException("Failed to serialise application configuration", e);
        }

        jobParams.put("appConf",appConf);
        // paramJson is left out when the captured value is null, so the launcher receives only
        // appConf.
        if (param.get() != null) {
            jobParams.put("paramJson",param.get());
        }
        return jobParams;
    }


    /* Submit request for official AWS EMR Java SDK */
    public AddJobFlowStepsRequest createRunNowRequest(final ClusterDetails clusterDetails) {
        try {
            final List<StepConfig> stepConfigs = createSparkJarTask();

            final AddJobFlowStepsRequest jobFlowStepsRequest = new AddJobFlowStepsRequest();
            jobFlowStepsRequest.withJobFlowId(((EMRClusterDetails)clusterDetails).getClusterId());
            jobFlowStepsRequest.withSteps(stepConfigs);
            log.info("Submitting application with following configuration:\n{}", jobFlowStepsRequest);
            return jobFlowStepsRequest;
        } catch (Exception e) {
            throw new IWException("Failed to create request: ", e);
        }
    }

    /**
     * Writes two files before building the step: launcher-config.json holds jobParams, and
     * runner-config.txt holds the full spark-submit command as a JSON array of its arguments. The
     * EMR step itself only runs EMRCommandRunner with the runner file path, so the command is not
     * carried in the step arguments.
     */
    private List<StepConfig> createSparkJarTask() throws IOException {

        // Spark runs EMRClusterJobLauncher, and the job's own main class is passed to it through
        // -execClass.
        final String mainClassName = EMRClusterJobLauncher.class.getName();
        AtomicReference<String> param = new AtomicReference<>();
        Job job = application.getJob();
        String jobId = job.getJobId();
        String entityId = job.getEntityId();
        String subEntityId = job.getSubEntityId();
        JsonObject jobParams = getJobParams();

        job.getMainClassArgs().forEach((k, v) -> {
            param.set(v);
        });

        // Arguments for the launcher itself, placed after the dispatcher jar in the spark-submit
        // command.
        List<String> args = new ArrayList<>();

        List<StepConfig> stepConfigs = new ArrayList<>();

        List<String> launcherArgs = new ArrayList<>();
        List<String> runnerArgs = new ArrayList<>();
        String bucket = null;

        // Only emr and emrInteractive set the bucket and add -b; for any other compute type the
        // bucket stays null and no -b is added.
        switch (application.getApplicationConfiguration().getEnvironmentTemplate().getCluster().getComputeType()) {
            case emr:
                final EMRComputeEngineModel emrEngine = (EMRComputeEngineModel) application.getApplicationConfiguration()
                        .getEnvironmentTemplate().getCluster();
                bucket = emrEngine.getConfigurationModel().getRuntime().getStagingBucketName();
                args.add("-b");
                args.add(bucket);
                break;
            case emrInteractive:
                final EMRInteractiveComputeEngineModel interactiveEngine = (EMRInteractiveComputeEngineModel) application.getApplicationConfiguration()
                        .getEnvironmentTemplate().getCluster();
                bucket = interactiveEngine.getConfigurationModel().getRuntime().getStagingBucketName();
                args.add("-b");
                args.add(bucket);
                break;
        }

        // The launcher config must be written before the command is built, because -df points the
        // launcher at this file.
        String launcherConfigPath = getLauncherConfigPath(bucket);
        application.getRunTimeContext().clusterFS().write(launcherConfigPath,jobParams.encode());


        String execClass  = job.getMainClass();
        args.add("-execClass");
        args.add(execClass);
        args.add("-df");
        args.add(launcherConfigPath);

        // -jobId is added only when the job has an id.
        if (jobId!=null)
        {
            args.add("-jobId");
            args.add(jobId);
        }

        // -ic, followed by the job's runtime class name, is added only for an interactive
        // application on an emrInteractive compute.
        if (application.getApplicationConfiguration().getEnvironmentTemplate().getCluster()
                .getComputeType().equals(ComputeType.emrInteractive) &&
                    application.getApplicationConfiguration().getApplicationType().equals(ApplicationType.INTERACTIVE))
        {
            args.add("-ic");
            args.add(job.getClass().getName());
        }

        // Application jars come first, then platform jars, all joined with commas for --jars.
        final List<String> jarFiles = getDependentJarFiles(bucket);
        final String jarFilesCommaSeparated = String.join(",",
                jarFiles);

        launcherArgs.add("spark-submit");
        launcherArgs.add("--class");
        launcherArgs.add(mainClassName);

        // Each engine configuration becomes a --conf key=value pair; only the keys are logged.
        if (application.getJob().getEngineConfigurations() != null){
            application.getJob().getEngineConfigurations().forEach((k,v) ->
            {
                launcherArgs.add("--conf");
                launcherArgs.add(String.format("%s=%s",k,v));
                log.info("Adding spark config: {}",k);
            });
        }
        launcherArgs.add("--jars");
        launcherArgs.add(jarFilesCommaSeparated);
        String remoteDispatcherCorePath = "s3://" + bucket + PathUtil.getRemoteResourcePath(
                DISPATCHER_CORE_LOCAL_PATH,
                PathUtil.getEnvironmentPlatformHome());
        launcherArgs.add(remoteDispatcherCorePath);
        // The finished command reads spark-submit --class EMRClusterJobLauncher, then any --conf
        // pairs, --jars list, the dispatcher jar, and finally the launcher args such as -b,
        // -execClass, -df and -jobId.
        launcherArgs.addAll(args);

        String runnerConfigPath = getRunnerConfigPath(bucket);
        // Stored as a JSON array, one element per argument, so an argument keeps its spaces. The
        // step receives only this file's path.
        application.getRunTimeContext().clusterFS().write(runnerConfigPath, new ObjectMapper().writeValueAsString(launcherArgs));

        runnerArgs.add(runnerConfigPath);

        // The step runs from the same dispatcher-core jar, whose EMRCommandRunner reads the runner
        // file and runs the command it holds.
        final HadoopJarStepConfig sparkStepConf = new HadoopJarStepConfig()
                .withJar(remoteDispatcherCorePath)
                .withMainClass(EMRCommandRunner.class.getName())
                .withArgs(runnerArgs);

        // For example, jobId j1 with entity e1 and no sub-entity gives job-j1-entity-e1; a
        // sub-entity, when set, is used instead of the entity.
        final String stepName = "job-" + jobId + "-entity-" + ((subEntityId != null) ? subEntityId : entityId);
        final StepConfig sparkStep = new StepConfig()
                .withName(stepName)
                .withActionOnFailure("CONTINUE")
                .withHadoopJarStep(sparkStepConf);

        stepConfigs.add(sparkStep);
        return stepConfigs;
    }

    private List<String> getDependentJarFiles(final String bucket) {
        Job job = this.application.getJob();
        List<String> jarFiles = new ArrayList<>();
        final List<String> applicationJarList =
                PathUtil.getAllValues(PathUtil.getLocalAndRemotePathMapping(
                        job.getDependentResources(job.getRuntimeResourcesBasePath()),
                        job.getRemoteJobBasePath()));

        final List<String> platformJarList =
                PathUtil.getAllValues(PathUtil.getLocalAndRemotePathMapping(
                        application.getPlatformDependentResources(),
                        application.getRemotePlatformBasePath()));

        if (applicationJarList != null) {
            for (String applicationJar : applicationJarList) {
                String jarFilePath = "s3://" + bucket + Constants.DIRECTORY_PATH_SEPARATOR + applicationJar;
                jarFiles.add(jarFilePath);
            }
        }

        if (platformJarList != null) {
            for (String applicationJar : platformJarList) {
                String jarFilePath = "s3://" + bucket + Constants.DIRECTORY_PATH_SEPARATOR + applicationJar;
                jarFiles.add(jarFilePath);
            }
        }
        return jarFiles;
    }

    private String getConfigBasePath(final String bucket) {
        final Job job = this.application.getJob();
        return ("s3://" + bucket + Constants.DIRECTORY_PATH_SEPARATOR
                + job.getRemoteJobConfBasePath(job.getJobId())
                + Constants.DIRECTORY_PATH_SEPARATOR
                + ((job.getSubEntityId() == null)? job.getEntityId(): job.getSubEntityId())
                + Constants.DIRECTORY_PATH_SEPARATOR + "launcher_conf");
    }

    private String getRunnerConfigPath(final String bucket) {
        return getConfigBasePath(bucket) + Constants.DIRECTORY_PATH_SEPARATOR + RUNNER_CONFIG_FILE;
    }

    private String getLauncherConfigPath(final String bucket) {
        return getConfigBasePath(bucket) + Constants.DIRECTORY_PATH_SEPARATOR + LAUNCHER_CONFIG_FILE;
    }
}
