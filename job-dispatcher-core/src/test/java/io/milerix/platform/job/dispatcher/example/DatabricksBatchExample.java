/*
 * main builds the job's jar with jobJar in a temporary folder, hands it to an IngestJob and runs
 * it to its end. It then looks up the recorded run and prints it. IngestJob reads its entity,
 * creator and environment from the metadata store once, in its constructor, and answers the
 * dispatcher's questions from those values and its own fixed choices. Its runtime resources are
 * every file in the jar's folder. Tests reuse jobJar and IngestJob with their own folders and job
 * ids.
 */
package io.milerix.platform.job.dispatcher.example;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.job.dispatcher.client.api.BatchJob;
import io.milerix.platform.job.dispatcher.client.api.InteractiveService;
import io.milerix.platform.job.dispatcher.commons.configuration.IWConfiguration;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.configuration.DispatcherConfiguration;
import io.milerix.platform.job.dispatcher.core.context.BatchApplicationContext;
import io.milerix.platform.job.dispatcher.core.launcher.ClusterJobLauncher;
import io.milerix.platform.metadb.core.model.entities.Job;
import io.milerix.platform.metadb.core.model.entities.application.Application;
import io.milerix.platform.metadb.core.repository.ApplicationRepository;
import io.milerix.platform.metadb.core.repository.EnvironmentRepository;
import io.milerix.platform.metadb.core.repository.MetaDBCollections;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * Runs one ingestion job of a seeded source on the Databricks compute its document names, as a caller of the
 * dispatcher does: the job (an {@link IngestJob}, the caller's own BatchJob) carries a jar with the cluster-side
 * launcher, and BatchApplicationContext uploads it to DBFS, submits the run, follows it to its end and records it in
 * the `applications` collection. Needs the MongoDB stand-in (seeded) and the Databricks stand-in on 127.0.0.1:3040.
 * <p>
 * Arguments: [job id (7db000000000000000000041)] [main class of the run (ClusterJobLauncher)]
 */
public class DatabricksBatchExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the default job id and ClusterJobLauncher are used; a single argument
        // replaces only the job id.
        String jobId = args.length > 0 ? args[0] : "7db000000000000000000041";
        String mainClass = args.length > 1 ? args[1] : ClusterJobLauncher.class.getName();
        // The temporary folder holds only the jar, so getDependentResources lists just that one
        // file.
        IngestJob job = new IngestJob(jobId, mainClass, jobJar(Files.createTempDirectory("ingest-lib"), ClusterJobLauncher.class));
        try {
            BatchApplicationContext.applicationContext().executeAndAwait(job);
        } catch (RuntimeException e) {
            // The message and the cause's message are printed run together, with no separator; the
            // run lookup below happens either way.
            System.out.println("The job failed: " + e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage()));
        }
        Application run = ApplicationRepository.findByJobAndEntity(jobId, job.getEntityId(), null);
        // Printed only when a run record exists for this job and entity.
        if (run != null) System.out.printf("Run %s of job %s on cluster %s: %s, %s%n", run.getApplicationRunId(), jobId, run.getClusterId(),
                run.getApplicationState(), run.getEntityRunDetails().getEntityRunStatus());
        // Exits with status 0 whatever happened, so even a failed run ends the JVM with success.
        System.exit(0);
    }

    /**
     * The job's library, as the caller ships it: a jar holding the given class (e.g. the dispatcher's cluster-side
     * launcher), written into the given folder.
     */
    public static Path jobJar(Path folder, Class<?> content) throws IOException {
        // The fixed name ingest-job.jar is what DatabricksInteractiveTest looks for in the
        // service's resources folder.
        Path jar = folder.resolve("ingest-job.jar");
        // E.g. ClusterJobLauncher becomes
        // io/milerix/platform/job/dispatcher/core/launcher/ClusterJobLauncher.class.
        String entry = content.getName().replace('.', '/') + ".class";
        // Only this one class file is copied, none of its nested classes. The class must be found
        // as a resource by its own loader, since a null stream fails at transferTo.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out);
             InputStream launcher = content.getClassLoader().getResourceAsStream(entry)) {
            jarOut.putNextEntry(new ZipEntry(entry));
            launcher.transferTo(jarOut);
            jarOut.closeEntry();
        }
        // Returned after the try block has closed the jar, so the file is complete on disk.
        return jar;
    }

    /**
     * A source ingestion job as the caller defines it: its entity and creator come from the `jobs` document, its
     * environment from the compute its source names. On an interactive compute it also runs as a long-lived service.
     */
    public static class IngestJob implements BatchJob, InteractiveService {
        private final String jobId;
        private final String mainClass;
        private final Path library;
        /**
         * Filled in by the constructor and read by the getters below and by getIWJob.
         */
        private final Job iwJob = new Job();

        public IngestJob(String jobId, String mainClass, Path library) {
            this.jobId = jobId;
            this.mainClass = mainClass;
            this.library = library;
            // The jobs document must exist. It is read only once, so later edits to it are not
            // seen by this object.
            Document job = MetaDBCollections.get("jobs").find(MetaDBCollections.byId(jobId)).first();
            iwJob.setEntityId(job.getObjectId("entityId"));
            iwJob.setEntityType(EntityType.valueOf(job.getString("entityType")));
            iwJob.setCreatedBy(job.getString("createdBy"));
            // The environment is the one of the compute that DispatcherConfiguration resolves for
            // this job id.
            ObjectId environmentId = new DispatcherConfiguration(jobId).getComputeEngineModel().getEnvironmentId();
            iwJob.setEnvironmentModel(EnvironmentRepository.findOne(environmentId.toHexString()));
        }

        @Override
        public String getJobId() {
            return jobId;
        }

        @Override
        public String getJobName() {
            return "ingest-" + jobId;
        }

        @Override
        public String getCreatedBy() {
            return iwJob.getCreatedBy();
        }

        @Override
        public String getEntityId() {
            return iwJob.getEntityId().toHexString();
        }

        @Override
        public EntityType getEntityType() {
            return iwJob.getEntityType();
        }

        @Override
        public String getSubEntityId() {
            // No sub-entity: both sub-entity getters return null.
            return null;
        }

        @Override
        public EntityType getSubEntityType() {
            return null;
        }

        @Override
        public String getMainClass() {
            return mainClass;
        }

        @Override
        public Map<String, String> getMainClassArgs() {
            // LinkedHashMap keeps the arguments in the order they are put: paramJson, execClass,
            // jobId.
            Map<String, String> args = new LinkedHashMap<>();
            args.put("paramJson", "{\"tables\": []}");
            // Named as a string, so the class need not be on this classpath.
            args.put("execClass", "io.milerix.platform.ingestion.SourceIngestion");
            args.put("jobId", jobId);
            return args;
        }

        @Override
        public Map<String, Object> getRuntimeVersionProperties() {
            return Collections.singletonMap("label", "7.3");
        }

        @Override
        public String getRuntimeResourcesBasePath() {
            // The folder jobJar wrote into, which getDependentResources then lists.
            return library.getParent().toString();
        }

        @Override
        public String getRemoteJobBasePath() {
            // Both remote paths sit under the environment home from PathUtil.
            return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "lib/ingestion");
        }

        @Override
        public String getRemoteJobConfBasePath(String jobId) {
            return PathUtil.combinePathAbsolute(PathUtil.getEnvironmentHome(), "jobs/" + jobId + "/conf");
        }

        @Override
        public List<String> getDependentFiles() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getDependentResources(String runtimeResourcesBasePath) {
            // The "*" makes PathUtil list every file in the folder, not just the jar.
            return PathUtil.getFileListFromClasspath(runtimeResourcesBasePath + File.separator + "*");
        }

        @Override
        public IWConfiguration getEngineConfigurations() {
            IWConfiguration configuration = new IWConfiguration();
            configuration.put("spark.sql.shuffle.partitions", "8");
            return configuration;
        }

        @Override
        public Job getIWJob() {
            return iwJob;
        }

        @Override
        public boolean isCancelJobUsingFileEnabled() {
            // Cancel-by-file is off, so no cancel file base path is given.
            return false;
        }

        @Override
        public String getCancelFileBasePath() {
            return null;
        }

        @Override
        public boolean equals(Object other) {
            // Two jobs are equal when their ids are equal, whatever their main class or library.
            return other instanceof IngestJob && ((IngestJob) other).jobId.equals(jobId);
        }

        @Override
        public int hashCode() {
            // Hashes the id alone, matching equals.
            return jobId.hashCode();
        }
    }
}
