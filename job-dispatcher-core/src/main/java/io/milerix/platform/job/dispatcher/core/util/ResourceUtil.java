/*
 * Uploads local files to a remote file system, skipping work when recorded signatures show the
 * remote copies are already current, and coordinates concurrent uploaders through a lock file
 * under a base directory. A signature is an MD5 digest of file paths and sizes, computed per group
 * of files that share a local parent and a remote parent directory. A JSON map in the base
 * directory keeps one signature per hashed remote parent, and each remote parent also holds its
 * own plain signature file. On a mismatch uploadLocalResources takes the lock, stages changed
 * groups in a per-job staging directory and moves each finished group over its live directory; if
 * the lock is busy it polls, evicts stale locks and retries a bounded number of times. getInstance
 * caches one instance per base directory, so calls on it share iwfs and retryCount.
 */
package io.milerix.platform.job.dispatcher.core.util;

import io.milerix.platform.common.exception.IWException;
import io.milerix.platform.job.dispatcher.client.api.Job;
import io.milerix.platform.job.dispatcher.commons.util.Constants;
import io.milerix.platform.job.dispatcher.commons.util.PathUtil;
import io.milerix.platform.job.dispatcher.core.fs.api.IWFS;
import io.milerix.platform.metadb.core.model.entities.environment.Platform;
import io.milerix.platform.metadb.core.model.entities.environment.compute.ComputeType;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.bson.types.ObjectId;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceUtil {

    private static final Logger log = LoggerFactory.getLogger(ResourceUtil.class);

    /**
     * Keyed only by base directory, so a later getInstance call with a different job gets the
     * instance built for the first job, including its jobId.
     */
    private static final Map<String, ResourceUtil> resourceUtilMap = new HashMap<>();

    private final String remoteResourcesBaseDir;
    /**
     * Built as base/staging/jobId, so jobs sharing a base directory stage into separate
     * directories, and cleanup can delete just this job's directory.
     */
    private final String remoteResourcesStagingDir;
    /**
     * Its content is JSON with job_id and a last-updated timestamp, written by getLockData.
     */
    private final String remoteResourceLockFile;
    /**
     * The same file name is used twice: in the base directory it holds the JSON map of all groups,
     * and in each remote parent directory it holds that group's plain hex signature.
     */
    private final String remoteChecksumFileName;

    /**
     * Written into the lock file and compared on read-back, so it is how acquireLock decides
     * ownership.
     */
    private final String jobId;
    /**
     * 120 s, used both as the limit of the polling loop and as the age after which a lock
     * timestamp counts as stale.
     */
    private final long maxLockWaitTime;
    private final int maxRetries;
    /**
     * 1 s pause between writing the lock file and reading it back.
     */
    private final long acquireLockWaitTime;
    /**
     * 5 s between polls of the lock file while waiting.
     */
    private final long lockWaitTimeInterval;
    private final Job job;

    /**
     * Set on every upload that has work, and used by all the helper methods, which therefore only
     * work after uploadLocalResources has stored it.
     */
    private IWFS iwfs;
    /**
     * Counts nested retries. It is reset to 0 when an upload finds nothing to do or gets the lock.
     */
    private int retryCount = 0;

    /**
     * With a null job a random ObjectId hex string stands in as jobId, so lock ownership and the
     * staging path stay distinct per instance.
     */
    private ResourceUtil(final String remoteResourcesBaseDir, final Job job) {
        this.job = job;
        if(job != null) {
            jobId = job.getJobId();
        } else {
            jobId = new ObjectId().toHexString();
        }
        this.remoteResourcesBaseDir = remoteResourcesBaseDir;
        this.remoteResourcesStagingDir = PathUtil.combinePathAbsolute(remoteResourcesBaseDir, "staging")
                + Constants.DIRECTORY_PATH_SEPARATOR + jobId;
        this.remoteResourceLockFile = PathUtil.combinePathAbsolute(remoteResourcesBaseDir, "lock.txt");
        this.remoteChecksumFileName = "path_checksum.txt";
        this.acquireLockWaitTime = TimeUnit.SECONDS.toMillis(1);
        this.lockWaitTimeInterval = TimeUnit.SECONDS.toMillis(5);
        this.maxLockWaitTime = TimeUnit.SECONDS.toMillis(120);
        this.maxRetries = 10;
    }

    /**
     * The job argument only matters when no instance exists yet for this base directory.
     * Class-level synchronization guards the plain HashMap.
     */
    public static synchronized ResourceUtil getInstance(final String remoteResourcesBaseDir, final Job job) {
        log.debug("Getting resource util instance for: {}", remoteResourcesBaseDir);
        if(!resourceUtilMap.containsKey(remoteResourcesBaseDir)) {
            ResourceUtil resourceUtil = new ResourceUtil(remoteResourcesBaseDir, job);
            resourceUtilMap.put(remoteResourcesBaseDir, resourceUtil);
        }
        return resourceUtilMap.get(remoteResourcesBaseDir);
    }

    /**
     * Builds a new, uncached instance rooted at the environment home, so the lock's job_id comes
     * from this job. Static synchronization serializes init-script copies within this JVM.
     */
    public static synchronized void copyInitScripts(IWFS clusterFS, Platform sourcePlatform, ComputeType computeType, Job job) {
        log.info("Copying init scripts");
        ResourceUtil resourceUtil = new ResourceUtil(PathUtil.getEnvironmentHome(), job);
        List<String> initScripts = JobDispatcherUtils.getSourceInitScripts(sourcePlatform, computeType);
        resourceUtil.uploadLocalResources(clusterFS, PathUtil.getInitScriptsRemoteLocalMapping(initScripts));
        log.info("Init scripts copied");
    }

    /**
     * Returns a fresh digest on each call because MessageDigest keeps internal state. The checked
     * exception is rethrown unchecked.
     */
    private static MessageDigest initAndGetMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Two lowercase hex digits per byte. Masking with 0xff turns byte -1 into 255, printed "ff". A
     * 16-byte MD5 gives 32 characters.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Each pair holds a local path on the left and a remote path on the right. Retries re-enter
     * this method recursively, and every failure, including running out of retries, leaves it as
     * an IWException.
     */
    public synchronized void uploadLocalResources(IWFS iwfs, List<Pair<String, String>> localAndRemoteResourcePairList) {
        try {

            // Returns before iwfs is stored, so an empty call leaves the previous file system in
            // place.
            if (localAndRemoteResourcePairList == null || localAndRemoteResourcePairList.size() == 0) {
                log.info("No resources to upload");
                return;
            }

            this.iwfs = iwfs;
            boolean lockRequired = false;
            List<String> localResourcesList = PathUtil.getAllKeys(localAndRemoteResourcePairList);
            List<String> remoteResourcesList = PathUtil.getAllValues(localAndRemoteResourcePairList);
            String localResourcesAllPathChecksum = getLocalResourcesAllPathChecksum(localResourcesList);
            // Keys are MD5 hex of remote parent paths. When the file is missing or unparsable the
            // map is empty, so every group looks changed.
            Map<String, Object> remoteRootFolderChecksum = getRemoteRootFolderChecksum().getMap();
            // Keys have the form "localParent_remoteParent", values are hex group signatures.
            Map<String, String> localResourcesCheckSums = getLocalResourcesCheckSums(localAndRemoteResourcePairList);

            for (Pair<String, String> localAndRemoteResourcePair : localAndRemoteResourcePairList) {
                final String localFilePath = localAndRemoteResourcePair.getLeft();
                final String remoteFilePath = localAndRemoteResourcePair.getRight();

                // Missing local files are ignored here, so they never by themselves force taking
                // the lock.
                if (!PathUtil.pathExists(localFilePath)) {
                    continue;
                }
                String remoteParentDir = new File(remoteFilePath).getParent();
                String localResourceCheckSumKey = getLocalResourceChecksumKey(localFilePath, remoteFilePath);

                MessageDigest messageDigest = initAndGetMessageDigest();
                // Hashing the remote parent path gives the root-map key. Both loops hash the same
                // way with the default charset, so their keys match, and all files under one
                // remote directory share a key.
                messageDigest.update(remoteParentDir.getBytes());
                String hashedRemoteParentDir = toHexString(messageDigest.digest());

                // One missing or differing group is enough to need the lock, so the scan stops
                // there.
                if (!remoteRootFolderChecksum.containsKey(hashedRemoteParentDir) || !localResourcesCheckSums.get(localResourceCheckSumKey).equals(remoteRootFolderChecksum.get(hashedRemoteParentDir))) {
                    lockRequired = true;
                    break;
                }
            }

            if (!lockRequired) {
                log.info("No change detected in the resources for base path: {}. Skipping upload", remoteResourcesBaseDir);
                retryCount = 0;
                return;
            }

            // When the lock is not acquired, control falls through to the wait-and-retry path
            // below.
            if (acquireLock()) {
                retryCount = 0;
                try {
                log.info("Uploading resources...");

                Map<String, String> remoteResourcesParentDirsCheckSum = new HashMap<>();
                // Reads each remote parent's own signature file once. A missing file records "",
                // which never equals a 32-character hex signature.
                getRemoteResourcesParentDirsCheckSum(remoteResourcesList, remoteResourcesParentDirsCheckSum);

                // Running digests per group, fed the same files in the same list order as
                // getLocalResourcesCheckSums, so a group's digest reaches the precomputed value
                // once its last file has been added.
                Map<String, MessageDigest> currentLocalResourcesParentDirsCheckSumMap = new HashMap<>();

                for (Pair<String, String> localAndRemoteResourcePair : localAndRemoteResourcePairList) {
                    final String localFilePath = localAndRemoteResourcePair.getLeft();
                    final String remoteFilePath = localAndRemoteResourcePair.getRight();

                    if (!PathUtil.pathExists(localFilePath)) {
                        log.warn("Path {} does not exist. Skipping upload", localFilePath);
                        continue;
                    }
                    String localResourceCheckSumKey = getLocalResourceChecksumKey(localFilePath, remoteFilePath);
                    String remoteParentDir = new File(remoteFilePath).getParent();

                    MessageDigest messageDigest = initAndGetMessageDigest();
                    messageDigest.update(remoteParentDir.getBytes());
                    String hashedRemoteParentDir = toHexString(messageDigest.digest());

                    String remoteCheckSumFilePath = PathUtil.combinePathAbsolute(remoteParentDir, remoteChecksumFileName);
                    String localResourceChecksumValue = localResourcesCheckSums.get(localResourceCheckSumKey);

                    // Checked again under the lock, because another job may have uploaded this
                    // directory while this one waited. The root map is still updated so the
                    // rewrite below records it.
                    if (localResourceChecksumValue.equals(remoteResourcesParentDirsCheckSum.get(remoteParentDir))) {
                        log.debug("Remote resource path checksum file: {} exists and matches with local checksum value: {}. Skip uploading resource to: {}", remoteCheckSumFilePath, localResourceChecksumValue, remoteParentDir);
                        remoteRootFolderChecksum.put(hashedRemoteParentDir, localResourceChecksumValue);
                        continue;
                    }
                    String localResourceCheckSumValue = localResourcesCheckSums.get(localResourceCheckSumKey);
                    log.debug("Remote resource path checksum file: {} with checksum value: {} does not match with local checksum value: {}. Preparing to upload resource to: {}",
                            remoteCheckSumFilePath, remoteResourcesParentDirsCheckSum.get(remoteParentDir), localResourceCheckSumValue, remoteParentDir);

                    // Files go to staging first; the live remote directory is changed only by the
                    // later move.
                    String remoteStagingParentDir = getRemoteStagingDir(remoteFilePath);
                    String remoteStagingFile = PathUtil.combinePathAbsolute(remoteStagingParentDir, new File(remoteFilePath).getName());
                    String remoteStagingCheckSumFilePath = PathUtil.combinePathAbsolute(remoteStagingParentDir, remoteChecksumFileName);

                    uploadResource(localFilePath, remoteStagingFile);
                    // The lock's timestamp is refreshed after each file, so a waiting process does not take this live lock as stale
                    iwfs.write(remoteResourceLockFile, getLockData().toJSONString());
                    if (!currentLocalResourcesParentDirsCheckSumMap.containsKey(localResourceCheckSumKey)) {
                        currentLocalResourcesParentDirsCheckSumMap.put(localResourceCheckSumKey, initAndGetMessageDigest());
                    }

                    // The staged directory is moved into place only once all files of its checksum group are uploaded
                    updateChecksumWithFileAttributes(currentLocalResourcesParentDirsCheckSumMap.get(localResourceCheckSumKey), localFilePath);
                    // Digesting a clone leaves the running digest open for further files. With a
                    // group of a and b, after a the value differs from the group signature, and
                    // after b it matches, which triggers the signature write and the move.
                    String currentLocalResourceChecksumValue = toHexString(((MessageDigest) currentLocalResourcesParentDirsCheckSumMap.get(localResourceCheckSumKey).clone()).digest());
                    if (localResourceCheckSumValue.equals(currentLocalResourceChecksumValue)) {
                        // The signature file is written into the staging directory so that it
                        // moves in together with the files.
                        updateRemoteFlattenedFolderChecksum(localResourceCheckSumValue, remoteStagingCheckSumFilePath);
                        remoteRootFolderChecksum.put(hashedRemoteParentDir, localResourceCheckSumValue);
                        // move deletes the whole live directory first, so files in it that were
                        // not part of this group are gone afterwards.
                        move(remoteStagingParentDir, remoteParentDir);
                    }
                }

                if (localResourcesAllPathChecksum != null) {
                    String remoteAllPathChecksumPath = PathUtil.combinePathAbsolute(remoteResourcesBaseDir, remoteChecksumFileName);
                    // Rewrites the root map with the entries updated during this pass.
                    updateRemoteRootFolderChecksum(remoteRootFolderChecksum, remoteAllPathChecksumPath);
                }
                } finally {
                // Both run even if the upload fails, so the lock file and this job's staging
                // directory are removed.
                releaseLock();
                cleanup();
                }
                return;
            }

            // Reached only when another process holds the lock.
            waitAndRetryUploadResources(localAndRemoteResourcePairList);
        } catch (Exception e) {
            // Exceptions from nested retries are wrapped once more here.
            throw new IWException("Failed to upload resources: ", e);
        }
    }

    /**
     * The loop condition is checked before each sleep, for waitTime 0, 5000, …, 120000 ms. That is
     * 25 polls, so the wait can last about 125 s before the final retry.
     */
    private void waitAndRetryUploadResources(List<Pair<String, String>> localAndRemoteResourcePairList) throws IOException {
        String currentThreadName = Thread.currentThread().getName();
        log.info("Waiting to acquire lock on resource path {} by thread: {}", remoteResourcesBaseDir, currentThreadName);
        long waitTime = 0;
        while (waitTime <= maxLockWaitTime) {
            sleep(lockWaitTimeInterval);
            waitTime += lockWaitTimeInterval;
            // The holder released the lock, so retry at once without waiting longer.
            if(!iwfs.exists(remoteResourceLockFile)) {
                log.info("Lock file deleted by another process. {} retrying to upload resources", currentThreadName);
                retryUploadResources(localAndRemoteResourcePairList);
                return;
            }
            // A missing, empty or unreadable lock reads as 0, so diff becomes the current epoch
            // time and the lock is treated as stale.
            long lastUpdatedLockTime = getLastUpdatedLockTime();
            log.debug("Lock last updated timestamp: {}", lastUpdatedLockTime);
            long diff = System.currentTimeMillis() - lastUpdatedLockTime;
            log.debug("Difference: {}", diff);
            // The holder refreshes the timestamp after each file, so only a lock untouched for
            // more than 120 s is deleted here.
            if(diff > maxLockWaitTime) {
                log.warn("Lock duration held by another process exceeded the threshold. Trying to forcefully release the lock");
                iwfs.delete(remoteResourceLockFile);
                log.info("Forcefully released lock on path {} by thread:{}", remoteResourcesBaseDir, currentThreadName);
                break;
            }
        }
        // Reached both after forcibly deleting a stale lock and after the poll limit, and both
        // cases retry.
        log.info("Max lock wait time reached. {} retrying to upload resources", currentThreadName);
        retryUploadResources(localAndRemoteResourcePairList);
    }

    /**
     * Each retry reruns the whole check, so it may find the resources already current and return
     * without uploading. Past 10 retries it throws instead.
     */
    private void retryUploadResources(List<Pair<String, String>> localAndRemoteResourcePairList) {
        if(retryCount < maxRetries) {
            retryCount++;
            uploadLocalResources(iwfs, localAndRemoteResourcePairList);
        } else {
            log.info("Exceeded max retry count to upload resources. Aborting job.");
            throw new IWException("Exceeded max retry count to upload resources");
        }
    }

    /**
     * Flattens the remote parent into one directory name. For remote "/data/res/x.jar" with a "/"
     * separator, the scheme-free parent "/data/res" becomes "_data_res" under this job's staging
     * directory. replaceAll treats the separator as a regular expression.
     */
    private String getRemoteStagingDir(String remoteFilePath) {
        String remoteParentDir = new File(remoteFilePath).getParent();
        remoteParentDir = PathUtil.removeSchemeIfContains(remoteParentDir);
        return PathUtil.combinePathAbsolute(remoteResourcesStagingDir, remoteParentDir.replaceAll(Constants.DIRECTORY_PATH_SEPARATOR, "_"));
    }

    /**
     * One digest over every regular file in list order. It returns null only for a null list.
     */
    private String getLocalResourcesAllPathChecksum(List<String> localResourcesList) {
        if (localResourcesList != null) {
            MessageDigest messageDigest = initAndGetMessageDigest();
            for (String localFilePath : localResourcesList) {
                File file = new File(localFilePath);
                if(file.exists() && file.isFile()){
                    updateChecksumWithFileAttributes(messageDigest, localFilePath);
                }
            }
            return toHexString(messageDigest.digest());
        }
        return null;
    }

    /**
     * Parse failures give an empty object, while other failures are rethrown. The caller edits the
     * returned object's map in place and writes it back later.
     */
    private JsonObject getRemoteRootFolderChecksum() {
        try {
            String remoteAllPathChecksumPath = PathUtil.combinePathAbsolute(remoteResourcesBaseDir, remoteChecksumFileName);
            JsonObject data = new JsonObject();
            if (iwfs.exists(remoteAllPathChecksumPath)) {
                try {
                    data = new JsonObject(iwfs.readFileToString(remoteAllPathChecksumPath));
                } catch (Exception e) {
                    log.warn("Error while parsing checksum file as json, returning empty data");
                }
            } else {
                log.warn("Remote file path: {} does not exist", remoteAllPathChecksumPath);
            }
            return data;
        } catch (Exception e) {
            throw new IWException(String.format("Failed to read file: %s at location: %s", remoteChecksumFileName, remoteResourcesBaseDir), e);
        }
    }

    /**
     * Skips paths that are not regular files. Each group's digest is fed paths and sizes in list
     * order and finalized once at the end.
     */
    private Map<String, String> getLocalResourcesCheckSums(List<Pair<String, String>> localAndRemoteResourcePairList) {
        Map<String, String> parentDirsPathCheckSum = new HashMap<>();
        Map<String, MessageDigest> parentDirsPathDigest = new HashMap<>();

        if (localAndRemoteResourcePairList != null) {
            for (Pair<String, String> localAndRemotePair : localAndRemoteResourcePairList) {
                String localFilePath = localAndRemotePair.getLeft();
                String remoteFilePath = localAndRemotePair.getRight();
                File localFile = new File(localFilePath);
                if(!localFile.exists() || !localFile.isFile()) {
                    log.warn("Local path: {} does not exist or is not a file", localFilePath);
                    continue;
                }
                String localCheckSumKey = getLocalResourceChecksumKey(localFilePath, remoteFilePath);
                if (!parentDirsPathDigest.containsKey(localCheckSumKey)) {
                    parentDirsPathDigest.put(localCheckSumKey, initAndGetMessageDigest());
                }

                MessageDigest messageDigest = parentDirsPathDigest.get(localCheckSumKey);
                updateChecksumWithFileAttributes(messageDigest, localFilePath);
            }

            for (String localChecksumKey : parentDirsPathDigest.keySet()) {
                byte[] digest = parentDirsPathDigest.get(localChecksumKey).digest();
                String checkSum = toHexString(digest);
                parentDirsPathCheckSum.put(localChecksumKey, checkSum);
            }
        }
        return parentDirsPathCheckSum;
    }

    /**
     * For local "/l/a.jar" and remote "/r/x/a.jar" the key is "/l_/r/x", so files group only when
     * both parents match.
     */
    private String getLocalResourceChecksumKey(String localFilePath, String remoteFilePath) {
        String localDir = new File(localFilePath).getParent();
        String remoteDir = new File(remoteFilePath).getParent();
        return String.format("%s_%s", localDir, remoteDir);
    }

    /**
     * Fills the map the caller passes in, reading each distinct remote parent only on first sight.
     */
    private void getRemoteResourcesParentDirsCheckSum(List<String> remoteResourcesList, Map<String, String> remoteResourcesParentDirsCheckSum) throws IOException {
        if (remoteResourcesList != null) {
            for (String remoteFilePath : remoteResourcesList) {
                String remoteResourceParentDir = new File(remoteFilePath).getParent();
                String remoteCheckSumFilePath = PathUtil.combinePathAbsolute(remoteResourceParentDir, remoteChecksumFileName);
                if (!remoteResourcesParentDirsCheckSum.containsKey(remoteResourceParentDir)) {
                    if (iwfs.exists(remoteCheckSumFilePath)) {
                        String remoteCheckSum = iwfs.readFileToString(remoteCheckSumFilePath);
                        remoteResourcesParentDirsCheckSum.put(remoteResourceParentDir, remoteCheckSum);
                    } else {
                        log.warn("File: {} does not exist on the remote", remoteCheckSumFilePath);
                        remoteResourcesParentDirsCheckSum.put(remoteResourceParentDir, "");
                    }
                }
            }
        }
    }

    /**
     * An existing remote file is deleted before copying. Otherwise missing parent directories are
     * created so the copy has a place to land.
     */
    private void uploadResource(String localFilePath, String remoteFilePath) throws IOException {
        if (!iwfs.exists(remoteFilePath)) {
            String remoteParentDir = new File(remoteFilePath).getParent();
            if (!iwfs.exists(remoteParentDir)) {
                iwfs.mkdirs(remoteParentDir);
            }
        } else {
            iwfs.delete(remoteFilePath);
        }
        log.info("Copying from local {} to remote {} ", localFilePath, remoteFilePath);
        iwfs.copyFromLocal(localFilePath, remoteFilePath);
    }

    /**
     * Writes the signature as plain UTF-8 hex text, replacing any earlier file.
     */
    private void updateRemoteFlattenedFolderChecksum(String checkSum, String remotePath) throws IOException {
        if (iwfs.exists(remotePath)) {
            iwfs.delete(remotePath);
        }
        log.info("Updating checksum. Remote checksum path : {}, Checksum : {} ", remotePath, checkSum);
        InputStream inputStream = new ByteArrayInputStream(checkSum.getBytes(StandardCharsets.UTF_8));
        iwfs.write(remotePath, inputStream);
    }

    /**
     * Writes the whole map as pretty-printed JSON, replacing the earlier file rather than merging
     * with it.
     */
    private void updateRemoteRootFolderChecksum(Map<String, Object> checksumMap, String remotePath) throws IOException {
        if (iwfs.exists(remotePath)) {
            iwfs.delete(remotePath);
        }
        String cksumStr =  new JsonObject(checksumMap).encodePrettily();
        log.info("Updating checksum. Remote global checksum path: {} and value: \n{},", remotePath, cksumStr);
        iwfs.write(remotePath, cksumStr);
    }

    /**
     * The whole destination directory is deleted before the move, and its parent is created if
     * needed so the move has somewhere to go.
     */
    private void move(String source, String destination) throws IOException {
        if (iwfs.exists(destination)) {
            log.debug("Deleting: {}", destination);
            iwfs.delete(destination);
        }

        String destinationParentDir = new File(destination).getParent();
        if (!iwfs.exists(destinationParentDir)) {
            log.debug("Creating parent directory: {}", destinationParentDir);
            iwfs.mkdirs(destinationParentDir);
        } else {
            log.debug("Parent directory: {} exists", destinationParentDir);
        }

        log.info("Renaming {} to {}", source, destination);
        iwfs.move(source, destination);
    }

    /**
     * File contents are not read, so a signature changes only when a path or a file size changes.
     * A file that does not exist adds nothing, and a null digest throws.
     */
    private void updateChecksumWithFileAttributes(MessageDigest messageDigest, String filePath) {
        if (messageDigest == null) {
            throw new IllegalArgumentException("Unable to update message digest. Message digest is null.");
        }
        File file = new File(filePath);
        if (file.exists()) {
            messageDigest.update(filePath.getBytes());
            String fileSize = String.valueOf(file.length());
            messageDigest.update(fileSize.getBytes());
        }
    }

    /**
     * Only tries when no lock file exists. It returns false when one exists, when the read-back
     * job_id belongs to someone else, or on any exception.
     */
    private boolean acquireLock() {
        String currentThreadName = Thread.currentThread().getName();
        try {
            if (!iwfs.exists(remoteResourceLockFile)) {
                log.info("Trying to acquire the lock on path: {} by thread: {}", remoteResourcesBaseDir, currentThreadName);
                JSONObject jsonObject = getLockData();
                InputStream inputStream = new ByteArrayInputStream(jsonObject.toJSONString().getBytes(StandardCharsets.UTF_8));
                iwfs.write(remoteResourceLockFile, inputStream);
                // Re-read after a pause: the lock is ours only if no other writer replaced it meanwhile
                sleep(acquireLockWaitTime);
                String jsonData = iwfs.readFileToString(remoteResourceLockFile);
                jsonObject = parseLockData(jsonData);
                String jobId = (String) jsonObject.get("job_id");
                // Threads sharing a cached instance have the same jobId, but uploadLocalResources
                // is synchronized, so they never reach this check at the same time.
                if (jobId.equals(this.jobId)) {
                    log.info("Acquired lock on path: {} by thread: {}", remoteResourcesBaseDir, currentThreadName);
                    return true;
                }
            }

            log.info("Some other process has already acquired the lock on path: {}", remoteResourcesBaseDir);
            return false;
        } catch (Exception e) {
            log.error("Failed to acquire lock on path: {} by thread: {}", remoteResourceLockFile, currentThreadName, e);
            return false;
        }
    }

    /**
     * Errors are only logged, so cleanup in the same finally block still runs.
     */
    private void releaseLock() {
        String currentThreadName = Thread.currentThread().getName();
        try {
            iwfs.delete(remoteResourceLockFile);
            log.info("Lock released on path {} by thread: {}", remoteResourcesBaseDir, currentThreadName);
        } catch (Exception e) {
            log.error("Failed to release lock on path: {} by thread: {}", remoteResourcesBaseDir, currentThreadName, e);
        }
    }

    /**
     * Returns 0 whenever the timestamp cannot be read. The caller then treats the lock as stale.
     * json-simple parses integral numbers as Long, which the cast expects.
     */
    private long getLastUpdatedLockTime() {
        try {
            if(iwfs.exists(remoteResourceLockFile)) {
                String jsonData = iwfs.readFileToString(remoteResourceLockFile);
                if(jsonData == null || jsonData.isEmpty()) {
                    log.warn("File: {} has empty content. Returning 0 as the lock last update timestamp", remoteResourceLockFile);
                    return 0L;
                }
                JSONObject jsonObject = parseLockData(jsonData);
                return (long) jsonObject.get("RESOURCE_UPLOAD_LOCK_LAST_UPDATED_TIMESTAMP");
            } else {
                log.warn("File: {} does not exist. Returning 0 as the lock last update timestamp", remoteResourceLockFile);
                return 0L;
            }
        } catch (Exception e) {
            log.warn("Error while retrieving last updated lock time: {}, returning 0", e.getMessage());
            return 0L;
        }
    }

    /**
     * Called both when creating the lock and after each uploaded file, so the timestamp shows the
     * holder's latest activity.
     */
    private JSONObject getLockData() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("job_id", this.jobId);
        jsonObject.put("RESOURCE_UPLOAD_LOCK_LAST_UPDATED_TIMESTAMP", System.currentTimeMillis());
        return jsonObject;
    }

    /**
     * Parse errors become IWException. Inside acquireLock they are caught and mean the lock was
     * not acquired.
     */
    private JSONObject parseLockData(final String jsonData) {
        try {
            return (JSONObject)new JSONParser().parse(jsonData);
        } catch (ParseException e) {
            throw new IWException("Error while parsing lock data: ", e);
        }
    }

    /**
     * Interruption ends the wait with an IWException instead of continuing to poll.
     */
    private void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IWException("Thread interrupted! ", e);
        }
    }

    /**
     * Deletes the lock again if it still exists, since releaseLock may have failed silently. It
     * also removes only this job's staging directory. I/O errors surface as IWException, which the
     * upload method wraps once more.
     */
    private void cleanup() {
        try {
            if(iwfs.exists(remoteResourceLockFile)) {
                iwfs.delete(remoteResourceLockFile);
                log.info("Released lock on path {}", remoteResourcesBaseDir);
            }
            if(iwfs.exists(remoteResourcesStagingDir)) {
                iwfs.delete(remoteResourcesStagingDir);
                log.info("Deleted remote staging dir {}", remoteResourcesStagingDir);
            }
        } catch (IOException e) {
            throw new IWException("Error while cleaning up resource temp files: ", e);
        }
    }
}
