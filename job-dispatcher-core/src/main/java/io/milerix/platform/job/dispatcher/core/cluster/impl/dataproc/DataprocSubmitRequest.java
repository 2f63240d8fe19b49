/*
 * Turns an Application into a Dataproc Spark job placed on a named cluster. createRunNowRequest
 * wraps the cluster placement around the SparkJob that createSparkJarTask builds. That SparkJob
 * carries the main class, jar URIs under the compute's staging bucket, an argument list led by the
 * base64 application configuration, and the job's engine configurations as Spark properties. The
 * Application given at construction is the only state, and it is read afresh on every call.
 */
package io.milerix.platform.job.dispatcher.core.cluster.impl.dataproc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.cloud.dataproc.v1.SubmitJobRequest;
import com.google.common.base.Preconditions;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.common.util.CommonsUtil;
import io.milerix.platform.job.dispatcher.commons.util.Constants;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.application.api.Application;
import io.milerix.platform.job.dispatcher.core.application.api.ApplicationType;
import io.milerix.platform.job.dispatcher.core.cluster.api.ClusterDetails;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocComputeEngineModel;
import io.milerix.platform.metadb.core.model.entities.environment.compute.dataproc.DataprocInteractiveComputeEngineModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataprocSubmitRequest {

    private static final Logger log = LoggerFactory.getLogger( DataprocSubmitRequest.class );
    /**
     * Read at each build, so changes to the application's job between calls show up in the next
     * request.
     */
    private final Application application;

    public DataprocSubmitRequest(Application application) {
        this.application = application;
    }

    /**
     * Builds the Dataproc Job that runs the application's Spark main class on the named cluster.
     * The details must be DataprocClusterDetails, otherwise the cast throws.
     */
    public com.google.cloud.dataproc.v1.Job createRunNowRequest(final ClusterDetails clusterDetails) {
        // The placement names only the cluster; nothing else about the target is set on the job
        // here.
        com.google.cloud.dataproc.v1.JobPlacement jobPlacement = com.google.cloud.dataproc.v1.JobPlacement.newBuilder()
                .setClusterName(( (DataprocClusterDetails) clusterDetails ).getClusterName())
                .build();
        com.google.cloud.dataproc.v1.SparkJob sparkJob = createSparkJarTask();

        com.google.cloud.dataproc.v1.Job job = com.google.cloud.dataproc.v1.Job.newBuilder()
                .setPlacement(jobPlacement)
                .setSparkJob(sparkJob)
                .build();

        Preconditions.checkNotNull(job, "Generated job returned as null");
        // The SubmitJobRequest is built only to log the placement. The caller receives the bare
        // Job.
        SubmitJobRequest jobRequest = SubmitJobRequest.newBuilder().setJob(job).build();
        Preconditions.checkNotNull(jobRequest, "Generated job request returned as null");
        log.info("Submitting application with following configuration:\n{}", jobRequest.getJob().getPlacement());


        return job;
    }

    private com.google.cloud.dataproc.v1.SparkJob createSparkJarTask() {

        String mainClassName = application.getJob().getMainClass();
        // Only one parameter string is passed on. If the map holds several entries, the value seen
        // last in iteration order wins.
        AtomicReference<String> param = new AtomicReference<>();
        application.getJob().getMainClassArgs().forEach((k, v) -> {
            param.set(v);
        });

        // The job's dependent resources are mapped against the remote job base path, and only the
        // mapping's values are kept as jar names. A null list adds no jars below.
        List<String> applicationJarList = PathUtil.getAllValues(
                PathUtil.getLocalAndRemotePathMapping(application.getJob().getDependentResources(application.getJob().getRuntimeResourcesBasePath()),
                        application.getJob().getRemoteJobBasePath()));

        // The same mapping is applied to the platform resources against the remote platform base
        // path.
        List<String> platformJarList = PathUtil.getAllValues(
                PathUtil.getLocalAndRemotePathMapping(application.getPlatformDependentResources(),
                        application.getRemotePlatformBasePath()));

        List<String> jarFiles = new ArrayList<>();
        // For any other compute type bucket stays null, and string concatenation then puts the
        // text null at the front of each jar path.
        String bucket = null;
        // Only the two Dataproc compute types set a staging bucket.
        switch(this.application.getApplicationConfiguration().getEnvironmentTemplate().getCluster().getComputeType()){
            // The cast relies on the compute type matching the model class. A mismatched model
            // throws ClassCastException here.
            case dataproc:
                DataprocComputeEngineModel dataprocEngine = ( (DataprocComputeEngineModel) this.application.getApplicationConfiguration().getEnvironmentTemplate().getCluster() );
                bucket = dataprocEngine.getConfigurationModel().getRuntime().getStagingBucket();
                break;
            case dataprocInteractive:
                DataprocInteractiveComputeEngineModel interactiveEngine = ( (DataprocInteractiveComputeEngineModel) this.application.getApplicationConfiguration().getEnvironmentTemplate().getCluster() );
                bucket = interactiveEngine.getConfigurationModel().getRuntime().getStagingBucket();
                break;
        }

        if(applicationJarList != null) {
            for(String applicationJar : applicationJarList){
                String jarFilePath = bucket + Constants.DIRECTORY_PATH_SEPARATOR + applicationJar;
                jarFiles.add(jarFilePath);
            }
        }
        // Platform jars are appended after all application jars, so the jar list keeps that order.
        if(platformJarList != null) {
            for(String applicationJar : platformJarList){
                String jarFilePath = bucket + Constants.DIRECTORY_PATH_SEPARATOR + applicationJar;
                jarFiles.add(jarFilePath);
            }
        }


        String appConf;
        try {
            // The configuration is serialized and then base64-encoded, so it travels as a single
            // command-line argument.
            appConf = PathUtil.serialize(application.getApplicationConfiguration());
            log.debug("Application configuration to be sent on the cluster: {} ", application.getApplicationConfiguration().toString());
            appConf = CommonsUtil.base64Encode(appConf);
        } catch (JsonProcessingException e) {
            throw new IWException("Failed to serialise application configuration: ", e);
        }
        // This is the runtime class name of the job object, which differs from mainClassName read
        // from the job above.
        String execClass = application.getJob().getClass().getName();
        String jobId = application.getJob().getJobId();

        // Arguments are ordered as -appConf, then optionally -jobId and -execClass, then
        // -paramJson. For example: ["-appConf", "<base64>", "-jobId", "j1", "-execClass", "a.B",
        // "-paramJson", "{...}"].
        List<String> args = new ArrayList<>();
        args.add("-appConf");
        args.add(appConf);

        // -jobId and -execClass are added only for INTERACTIVE applications on a
        // dataprocInteractive cluster. Even then, -jobId is skipped when the job id is null.
        if(application.getApplicationConfiguration().getEnvironmentTemplate().getCluster().getComputeType().equals(ComputeType.dataprocInteractive)
                && application.getApplicationConfiguration().getApplicationType().equals(ApplicationType.INTERACTIVE)){
            if(jobId != null){
                args.add("-jobId");
                args.add(jobId);
            }
            args.add("-execClass");
            args.add(execClass);
        }

        // When the main-class argument map is empty, or its last value is null, -paramJson is left
        // out entirely.
        if( param.get() != null ) {
            args.add("-paramJson");
            args.add(param.get());
        }


        // Protobuf builder setters reject null, so a null main class throws NullPointerException
        // here rather than producing a job.
        com.google.cloud.dataproc.v1.SparkJob.Builder sparkJobBuilder = com.google.cloud.dataproc.v1.SparkJob.newBuilder()
                .setMainClass(mainClassName)
                .addAllJarFileUris(jarFiles)
                .addAllArgs(args);

        // Each engine configuration entry becomes a Spark property. A repeated key replaces the
        // earlier value in the properties map.
        if(application.getJob().getEngineConfigurations() != null) {
            // putProperties also rejects a null key or value, which would stop the build partway
            // through the map.
            application.getJob().getEngineConfigurations().forEach((k, v) -> {
                sparkJobBuilder.putProperties(k, v);
                log.info("Adding spark config: {}", k);
            });
        }

        return sparkJobBuilder.build();
    }

    /**
     * Builds platformHome/staging/jobId/parent/name, where parent is the file's parent directory
     * with each separator replaced by an underscore. For example, with separator /, file
     * /a/b/c.jar and job id j1 give home/staging/j1/_a_b/c.jar. A bare file name has no parent, so
     * getParent returns null and the call throws NullPointerException.
     */
    private String normalize(String file) {
        String platform = PathUtil.getEnvironmentPlatformHome();
        // replaceAll treats the separator as a regular expression, so a separator holding regex
        // metacharacters would match differently from its literal text.
        String path = new File(file).getParent().replaceAll(Constants.DIRECTORY_PATH_SEPARATOR, "_");
        return platform + Constants.DIRECTORY_PATH_SEPARATOR +
                "staging" + Constants.DIRECTORY_PATH_SEPARATOR +
                application.getJob().getJobId() + Constants.DIRECTORY_PATH_SEPARATOR +
                path + Constants.DIRECTORY_PATH_SEPARATOR +
                new File(file).getName();
    }
}
