/*
 * Checks that IWFS objects built from storage models of each cloud kind read and write plain files
 * under ROOT, one folder per bucket, so results can be verified with java.io alone. lake() turns
 * the JSON form of a storage model into a lake opened from the local side. The last test instead
 * opens lakes through getDataLakeOnCluster, with an engine whose Spark session supplies its own
 * Hadoop Configuration, and checks that the files land under the root that configuration names.
 * Each test clears its bucket folders first, since ROOT outlives the run.
 */
package io.milerix.platform.job.dispatcher.core.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.milerix.platform.job.dispatcher.core.datalake.api.DataLakeFactory;
import io.milerix.platform.job.dispatcher.core.datalake.api.FSAccessPoint;
import io.milerix.platform.job.dispatcher.core.execution.api.Engine;
import io.milerix.platform.job.dispatcher.core.execution.api.spark.IWSparkSession;
import io.milerix.platform.job.dispatcher.core.execution.impl.local.NativeSparkSession;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.job.dispatcher.core.storage.api.StorageFactory;
import io.milerix.platform.metadb.core.model.entities.environment.compute.EngineType;
import io.milerix.platform.metadb.core.model.entities.environment.storage.StorageModel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The storages' file systems (S3FS, GCSFS, ADLSGen1FS, ADLSGen2FS, WASBFS) reach the cloud-storage stand-in that the
 * Hadoop settings of iw_home/conf/hadoop register for their schemes: each bucket is a folder of its root.
 */
public class CloudStorageTest {

    /**
     * The assertions read this folder directly, so it has to be the same root the registered file
     * systems write to.
     */
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "milerix-cloud-storage");

    private static IWFS lake(String storageJson) throws Exception {
        StorageModel model = new ObjectMapper().readValue(storageJson, StorageModel.class);
        // The model becomes a storage configuration and then a lake opened through
        // FSAccessPoint.LOCAL; only its file system is returned, and the caller closes it.
        return DataLakeFactory.getDataLake(StorageFactory.getStorageConfiguration(model), FSAccessPoint.LOCAL).fs();
    }

    @Test
    public void eachStorageKeepsItsFilesInTheFolderOfItsBucket() throws Exception {
        // Each row holds the storage JSON, the path written and the folder under ROOT that must
        // end up holding it. The S3 and GCS paths carry scheme and bucket, the ADLS ones are
        // relative and the WASB one is rooted. For the Azure kinds the folder is named after the
        // authority built from file system or container and account.
        String[][] storages = {
                {"{\"storage_type\": \"s3\", \"connection\": {\"scheme\": \"s3a://\", \"bucket_name\": \"cs-bucket\", \"is_credential_set\": true,"
                        + " \"access_key\": \"AK\", \"secret_key\": \"SK\"}}", "s3a://cs-bucket/in/a.txt", "cs-bucket"},
                {"{\"storage_type\": \"gcs\", \"connection\": {\"scheme\": \"gs://\", \"storage_bucket\": \"cs-gcs\", \"private_key\": \"pk\","
                        + " \"private_key_id\": \"id\", \"client_email\": \"svc@p.iam\", \"environment_service_credentials_path\": \"/none.json\","
                        + " \"service_credentials_data\": \"{}\"}}", "gs://cs-gcs/in/a.txt", "cs-gcs"},
                {"{\"storage_type\": \"adls_gen2\", \"connection\": {\"scheme\": \"abfss://\", \"file_system\": \"lake\", \"storage_account_name\": \"acct\","
                        + " \"authentication_mechanism\": \"access_key\", \"access_key_name\": \"key\"}}", "in/a.txt", "lake@acct.dfs.core.windows.net"},
                {"{\"storage_type\": \"adls_gen1\", \"connection\": {\"scheme\": \"adl://\", \"storage_account_name\": \"gen1acct\","
                        + " \"authentication_mechanism\": \"access_key\", \"access_key_name\": \"key\"}}", "in/a.txt", "gen1acct.azuredatalakestore.net"},
                {"{\"storage_type\": \"wasb\", \"connection\": {\"scheme\": \"wasbs://\", \"container_name\": \"box\", \"storage_account_name\": \"acct\","
                        + " \"account_key\": \"key\"}}", "/in/a.txt", "box@acct.blob.core.windows.net"}};
        for (String[] storage : storages) {
            // Clears leftovers, so an out/a.txt from an earlier run cannot pass the checks.
            FileUtils.deleteDirectory(new File(ROOT, storage[2]));
            // The file system is closed before the file is read back from disk below.
            try (IWFS fs = lake(storage[0])) {
                fs.write(storage[1], "line 1\nline 2\n");
                fs.move(storage[1], storage[1].replace("in/", "out/"));
                // The storage's folder is the failure message, so a failure names the kind that
                // broke.
                assertTrue(storage[2], fs.exists(storage[1].replace("in/", "out/")));
                assertFalse(fs.exists(storage[1]));
            }
            // Reading the file through java.io shows that the move changed the stored layout, with
            // both lines intact.
            assertEquals(Arrays.asList("line 1", "line 2"), Files.readAllLines(new File(ROOT, storage[2] + "/out/a.txt").toPath()));
        }
    }

    @Test
    public void listingsFollowTheRulesTheJobsReadThemBy() throws Exception {
        FileUtils.deleteDirectory(new File(ROOT, "cs-list"));
        try (IWFS fs = lake("{\"storage_type\": \"s3\", \"connection\": {\"scheme\": \"s3a://\", \"bucket_name\": \"cs-list\","
                + " \"is_credential_set\": true, \"access_key\": \"AK\", \"secret_key\": \"SK\"}}")) {
            // A missing folder lists as null, not as an empty list.
            assertNull(fs.listFiles("/table"));
            fs.write("/table/day=1/part-0", "a");
            fs.write("/table/day=2/part-0", "bb");
            fs.write("/table/_SUCCESS", "");
            // The recursive listing gives the full s3a URIs of the two part files in day order,
            // and leaves out the empty _SUCCESS marker even though it sits directly in the folder.
            assertEquals(Arrays.asList("s3a://cs-list/table/day=1/part-0", "s3a://cs-list/table/day=2/part-0"), fs.listFilesRecursive("/table"));
            // A path in the s3 scheme reaches the same object that was written through s3a; "bb"
            // is 2 bytes.
            assertEquals(2, fs.getSize("s3://cs-list/table/day=2/part-0"));
            fs.delete("/table");
            // Delete is recursive: the folder goes along with both partitions.
            assertFalse(new File(ROOT, "cs-list/table").exists());
        }
    }

    @Test
    public void aLakeOnTheClusterUsesTheEngineSessionsHadoopSettings() throws Exception {
        File engineRoot = new File(ROOT, "cs-engine-root");
        FileUtils.deleteDirectory(engineRoot);
        // No default resources are loaded, so fs.standin.root is the only setting this
        // Configuration holds.
        Configuration engineConf = new Configuration(false);
        engineConf.set("fs.standin.root", engineRoot.getPath());
        // The anonymous subclasses override only the calls that hand the lake its Hadoop settings,
        // and these return engineConf.
        Engine engine = new Engine(EngineType.spark, null) {
            public IWSparkSession iwSparkSessionInstance() {
                return new NativeSparkSession() {
                    public Configuration hdfsConfiguration() { return engineConf; }
                };
            }
        };
        String[][] storages = {
                {"{\"storage_type\": \"gcs\", \"connection\": {\"scheme\": \"gs://\", \"storage_bucket\": \"cs-engine-gcs\", \"private_key\": \"pk\","
                        + " \"private_key_id\": \"id\", \"client_email\": \"svc@p.iam\","
                        + " \"environment_service_credentials_path\": \"/none.json\", \"service_credentials_data\": \"{}\"}}", "gs://cs-engine-gcs/a.txt", "cs-engine-gcs"},
                {"{\"storage_type\": \"s3\", \"connection\": {\"scheme\": \"s3a://\", \"bucket_name\": \"cs-engine-s3\", \"is_credential_set\": true,"
                        + " \"access_key\": \"AK\", \"secret_key\": \"SK\"}}", "s3a://cs-engine-s3/a.txt", "cs-engine-s3"}};
        for (String[] storage : storages) {
            StorageModel model = new ObjectMapper().readValue(storage[0], StorageModel.class);
            // Opened on the cluster side through the engine, unlike lake(), which opens on the
            // local side.
            try (IWFS fs = DataLakeFactory.getDataLakeOnCluster(StorageFactory.getStorageConfiguration(model), engine).fs()) {
                fs.write(storage[1], "a");
            }
            // The file must be under engineRoot, not ROOT, which shows that the session's settings
            // were used.
            assertTrue(storage[2], new File(engineRoot, storage[2] + "/a.txt").isFile());
        }
    }
}
