// Stand-in for a Databricks workspace's REST API 2.0: clusters, jobs and runs kept in memory.
package io.milerix.platform.stubs.databricks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Clusters (clusters/create, edit, get, list, delete, start, restart, events), jobs (jobs/create, run-now) and runs
 * (jobs/runs/submit, get, get-output, cancel), kept in memory, their states moving with the clock:
 * <ul>
 * <li>a cluster is PENDING after create or start, RESTARTING after restart or an edit while running, TERMINATING
 * after delete, each for clusterMillis, then RUNNING (TERMINATED); it starts only when each of its DBFS init scripts
 * exists (else it terminates with INIT_SCRIPT_FAILURE), and stops by itself after autotermination_minutes without a
 * run (INACTIVITY);</li>
 * <li>a run waits (PENDING) for its cluster: a new job cluster made from its new_cluster, or its existing cluster,
 * started if it is terminated. On a running cluster the run installs its jar libraries (each a DBFS file; one
 * missing ends the run INTERNAL_ERROR) and loads its spark_jar_task's main class from them (absent: TERMINATED,
 * FAILED, ClassNotFoundException); else it is RUNNING for runMillis and ends TERMINATED, SUCCESS. A cancelled run
 * ends TERMINATED, CANCELED. A job cluster terminates with its run (JOB_FINISHED).</li>
 * </ul>
 */
class Workspace {
    private final Dbfs dbfs;
    private final long clusterMillis;
    private final long runMillis;
    private final Map<String, Cluster> clusters = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> jobs = new LinkedHashMap<>();
    private final Map<Long, Run> runs = new LinkedHashMap<>();
    private long nextId = 1;

    Workspace(Dbfs dbfs, long clusterMillis, long runMillis) {
        this.dbfs = dbfs;
        this.clusterMillis = clusterMillis;
        this.runMillis = runMillis;
    }

    private static final class Cluster {
        String id;
        Map<String, Object> spec;
        String state;
        String message = "";
        long since;
        long startTime;
        Long terminatedTime;
        Map<String, Object> terminationReason;
        long lastActivity;
        final List<Map<String, Object>> events = new ArrayList<>();
    }

    private static final class Run {
        long id;
        Map<String, Object> settings;
        String clusterId;
        boolean jobCluster;
        String lifeCycle = "PENDING";
        String result;
        String error;
        long startTime;
        Long runningSince;
        Long endTime;
        long cleanup;

        boolean ended() {
            return endTime != null;
        }
    }

    // ---------------------------------------------------------------- clusters

    Map<String, Object> createCluster(Map<String, Object> spec, long now) {
        Cluster cluster = newCluster(spec, now);
        return Collections.singletonMap("cluster_id", cluster.id);
    }

    private Cluster newCluster(Map<String, Object> spec, long now) {
        if (spec == null || spec.get("spark_version") == null) {
            throw ApiError.invalid("Missing required field: spark_version");
        }
        if (spec.get("node_type_id") == null && spec.get("instance_pool_id") == null) {
            throw ApiError.invalid("Missing required field: node_type_id");
        }
        Cluster cluster = new Cluster();
        // Cluster, job and run ids all come from the one nextId counter, so unlike Databricks they
        // share a sequence: a cluster created right after job 1 ends in 00000002.
        cluster.id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMdd-HHmmss-")) + String.format("%08d", nextId++);
        cluster.spec = new LinkedHashMap<>(spec);
        cluster.spec.remove("cluster_id");
        cluster.spec.putIfAbsent("cluster_name", "");
        cluster.startTime = now;
        clusters.put(cluster.id, cluster);
        move(cluster, "PENDING", now, "CREATING", "Starting the cluster");
        return cluster;
    }

    private Cluster cluster(Object id) {
        Cluster cluster = clusters.get(String.valueOf(id));
        if (cluster == null) {
            throw ApiError.invalid("Cluster " + id + " does not exist");
        }
        return cluster;
    }

    void editCluster(Map<String, Object> spec, long now) {
        Cluster cluster = cluster(spec.get("cluster_id"));
        if (!cluster.state.equals("RUNNING") && !cluster.state.equals("TERMINATED")) {
            throw ApiError.invalidState("Cluster " + cluster.id + " is in unexpected state " + cluster.state + ".");
        }
        cluster.spec = new LinkedHashMap<>(spec);
        cluster.spec.remove("cluster_id");
        cluster.spec.putIfAbsent("cluster_name", "");
        event(cluster, "EDITED", now);
        if (cluster.state.equals("RUNNING")) {
            move(cluster, "RESTARTING", now, "RESTARTING", "Restarting the cluster with its new settings");
        }
    }

    Map<String, Object> getCluster(String id) {
        return json(cluster(id));
    }

    Map<String, Object> listClusters() {
        List<Map<String, Object>> list = new ArrayList<>();
        clusters.values().forEach(cluster -> list.add(json(cluster)));
        return Collections.singletonMap("clusters", list);
    }

    void deleteCluster(Object id, long now) {
        terminate(cluster(id), now, "USER_REQUEST", "SUCCESS", new LinkedHashMap<>());
    }

    void startCluster(Object id, long now) {
        Cluster cluster = cluster(id);
        if (!cluster.state.equals("TERMINATED")) {
            throw ApiError.invalidState("Cluster " + cluster.id + " is in unexpected state " + cluster.state + ".");
        }
        start(cluster, now);
    }

    private void start(Cluster cluster, long now) {
        cluster.terminatedTime = null;
        cluster.terminationReason = null;
        cluster.startTime = now;
        move(cluster, "PENDING", now, "STARTING", "Starting the cluster");
    }

    void restartCluster(Object id, long now) {
        Cluster cluster = cluster(id);
        if (!cluster.state.equals("RUNNING")) {
            throw ApiError.invalidState("Cluster " + cluster.id + " is in unexpected state " + cluster.state + ".");
        }
        move(cluster, "RESTARTING", now, "RESTARTING", "Restarting the cluster");
    }

    Map<String, Object> events(Map<String, Object> request) {
        // All events are returned oldest first, with no paging. Databricks returns them newest
        // first by default, pages them with next_page and total_count, and honours start_time,
        // end_time, event_types and limit, all of which are ignored here.
        return Collections.singletonMap("events", cluster(request.get("cluster_id")).events);
    }

    private void terminate(Cluster cluster, long at, String code, String type, Map<String, Object> parameters) {
        if (cluster.state.equals("TERMINATING") || cluster.state.equals("TERMINATED")) {
            return;
        }
        Map<String, Object> reason = new LinkedHashMap<>();
        reason.put("code", code);
        reason.put("type", type);
        reason.put("parameters", parameters);
        cluster.terminationReason = reason;
        move(cluster, "TERMINATING", at, "TERMINATING", "Terminating the cluster: " + code);
    }

    private void move(Cluster cluster, String state, long at, String eventType, String message) {
        cluster.state = state;
        cluster.since = at;
        cluster.message = message;
        if (eventType != null) {
            event(cluster, eventType, at);
        }
    }

    private void event(Cluster cluster, String type, long at) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("cluster_id", cluster.id);
        event.put("timestamp", at);
        event.put("type", type);
        event.put("details", Collections.singletonMap("current_state", cluster.state));
        cluster.events.add(event);
    }

    private Map<String, Object> json(Cluster cluster) {
        // The reply echoes the stored spec plus a few state fields; a real reply also carries
        // fields such as driver, executors and spark_context_id, which are absent here.
        Map<String, Object> json = new LinkedHashMap<>(cluster.spec);
        json.put("cluster_id", cluster.id);
        json.put("state", cluster.state);
        json.put("state_message", cluster.message);
        json.put("start_time", cluster.startTime);
        if (cluster.terminatedTime != null) {
            json.put("terminated_time", cluster.terminatedTime);
        }
        if (cluster.terminationReason != null) {
            json.put("termination_reason", cluster.terminationReason);
        }
        return json;
    }

    // ---------------------------------------------------------------- jobs and runs

    Map<String, Object> createJob(Map<String, Object> settings) {
        checkRunSettings(settings);
        long id = nextId++;
        jobs.put(id, new LinkedHashMap<>(settings));
        return Collections.singletonMap("job_id", id);
    }

    Map<String, Object> runNow(Object jobId, long now) {
        Map<String, Object> settings = jobs.get(toLong(jobId));
        if (settings == null) {
            throw ApiError.invalid("Job " + jobId + " does not exist.");
        }
        return Collections.singletonMap("run_id", newRun(settings, toLong(jobId), now).id);
    }

    Map<String, Object> submitRun(Map<String, Object> settings, long now) {
        checkRunSettings(settings);
        return Collections.singletonMap("run_id", newRun(settings, null, now).id);
    }

    private static void checkRunSettings(Map<String, Object> settings) {
        // Only a spark_jar_task is accepted here. A job or run with only a notebook_task,
        // spark_python_task or spark_submit_task, which Databricks takes, is refused here with
        // INVALID_PARAMETER_VALUE.
        if (!(settings.get("spark_jar_task") instanceof Map) || ((Map<?, ?>) settings.get("spark_jar_task")).get("main_class_name") == null) {
            throw ApiError.invalid("A spark_jar_task with its main_class_name is required");
        }
        if ((settings.get("new_cluster") == null) == (settings.get("existing_cluster_id") == null)) {
            throw ApiError.invalid("Exactly one of new_cluster and existing_cluster_id is required");
        }
    }

    @SuppressWarnings("unchecked")
    private Run newRun(Map<String, Object> settings, Long jobId, long now) {
        Run run = new Run();
        run.id = nextId++;
        run.settings = settings;
        run.startTime = now;
        if (settings.get("new_cluster") != null) {
            Map<String, Object> spec = new LinkedHashMap<>((Map<String, Object>) settings.get("new_cluster"));
            spec.put("cluster_name", "job-" + (jobId == null ? run.id : jobId) + "-run-" + run.id);
            run.clusterId = newCluster(spec, now).id;
            run.jobCluster = true;
        } else {
            Cluster cluster = cluster(settings.get("existing_cluster_id"));
            if (cluster.state.equals("TERMINATED")) {
                start(cluster, now);
            }
            run.clusterId = cluster.id;
        }
        runs.put(run.id, run);
        return run;
    }

    private Run run(Object id) {
        Run run = runs.get(toLong(id));
        if (run == null) {
            throw ApiError.invalid("Run " + id + " does not exist.");
        }
        return run;
    }

    Map<String, Object> getRun(Object id) {
        return json(run(id));
    }

    Map<String, Object> getRunOutput(Object id) {
        Run run = run(id);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("metadata", json(run));
        if (run.error != null) {
            reply.put("error", run.error);
        }
        return reply;
    }

    void cancelRun(Object id, long now) {
        Run run = run(id);
        if (!run.ended()) {
            // The run ends at once; Databricks cancels asynchronously, so a real run may still be
            // RUNNING or TERMINATING just after this call.
            end(run, now, "TERMINATED", "CANCELED", null);
        }
    }

    private void end(Run run, long at, String lifeCycle, String result, String error) {
        run.lifeCycle = lifeCycle;
        run.result = result;
        run.error = error;
        run.endTime = at;
        Cluster cluster = clusters.get(run.clusterId);
        cluster.lastActivity = at;
        if (run.jobCluster) {
            run.cleanup = clusterMillis;
            terminate(cluster, at, "JOB_FINISHED", "SUCCESS", new LinkedHashMap<>());
        }
    }

    private Map<String, Object> json(Run run) {
        // Unlike a real reply, this one has no job_id, even for a run-now run, and no
        // state_message, run_name or run_page_url.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("run_id", run.id);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("life_cycle_state", run.lifeCycle);
        if (run.result != null) {
            state.put("result_state", run.result);
        }
        json.put("state", state);
        json.put("cluster_instance", Collections.singletonMap("cluster_id", run.clusterId));
        json.put("start_time", run.startTime);
        long setupEnd = run.runningSince != null ? run.runningSince : run.endTime != null ? run.endTime : run.startTime;
        json.put("setup_duration", setupEnd - run.startTime);
        json.put("execution_duration", run.runningSince == null ? 0 : (run.endTime != null ? run.endTime : run.runningSince) - run.runningSince);
        json.put("cleanup_duration", run.cleanup);
        json.put("trigger", "ONE_TIME");
        return json;
    }

    // ---------------------------------------------------------------- the clock

    /**
     * Moves every cluster and run whose next step is due by now, each at the time it fell due.
     */
    void advance(long now) throws IOException {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (Cluster cluster : clusters.values()) {
                moved |= advance(cluster, now);
            }
            for (Run run : runs.values()) {
                moved |= advance(run, now);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private boolean advance(Cluster cluster, long now) throws IOException {
        long due = cluster.since + clusterMillis;
        switch (cluster.state) {
            case "PENDING":
                if (due > now) {
                    return false;
                }
                String missing = missingInitScript(cluster);
                if (missing != null) {
                    terminate(cluster, due, "INIT_SCRIPT_FAILURE", "CLIENT_ERROR",
                            new LinkedHashMap<>(Collections.singletonMap("databricks_error_message", "Init script " + missing + " does not exist")));
                } else {
                    cluster.lastActivity = due;
                    move(cluster, "RUNNING", due, "RUNNING", "");
                }
                return true;
            case "RESTARTING":
                if (due > now) {
                    return false;
                }
                cluster.lastActivity = due;
                move(cluster, "RUNNING", due, "RUNNING", "");
                return true;
            case "TERMINATING":
                if (due > now) {
                    return false;
                }
                cluster.terminatedTime = due;
                move(cluster, "TERMINATED", due, null, "Terminated: " + cluster.terminationReason.get("code"));
                return true;
            case "RUNNING":
                Object minutes = cluster.spec.get("autotermination_minutes");
                long idleEnd = cluster.lastActivity + (minutes instanceof Number ? ((Number) minutes).longValue() : 0) * 60000;
                boolean busy = runs.values().stream().anyMatch(run -> run.clusterId.equals(cluster.id) && !run.ended());
                if (busy || !(minutes instanceof Number) || ((Number) minutes).longValue() <= 0 || idleEnd > now) {
                    return false;
                }
                terminate(cluster, idleEnd, "INACTIVITY", "SUCCESS",
                        new LinkedHashMap<>(Collections.singletonMap("inactivity_duration_min", String.valueOf(minutes))));
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    private String missingInitScript(Cluster cluster) {
        if (!(cluster.spec.get("init_scripts") instanceof List)) {
            return null;
        }
        for (Object script : (List<Object>) cluster.spec.get("init_scripts")) {
            Object dbfsInfo = script instanceof Map ? ((Map<String, Object>) script).get("dbfs") : null;
            Object destination = dbfsInfo instanceof Map ? ((Map<String, Object>) dbfsInfo).get("destination") : null;
            // Only dbfs destinations are checked. An init script with another destination, such as
            // workspace or s3, which Databricks can run, makes the cluster terminate here with
            // INIT_SCRIPT_FAILURE.
            if (destination == null || !isDbfsFile(destination.toString())) {
                return String.valueOf(destination == null ? script : destination);
            }
        }
        return null;
    }

    private boolean isDbfsFile(String location) {
        return location.startsWith("dbfs:") && Files.isRegularFile(dbfs.local(location));
    }

    private boolean advance(Run run, long now) throws IOException {
        if (run.ended()) {
            return false;
        }
        Cluster cluster = clusters.get(run.clusterId);
        if (run.runningSince != null) {
            if (cluster.state.equals("TERMINATING") || cluster.state.equals("TERMINATED")) {
                end(run, cluster.since, "INTERNAL_ERROR", "FAILED", "The cluster was terminated: " + cluster.terminationReason.get("code"));
                return true;
            }
            if (run.runningSince + runMillis > now) {
                return false;
            }
            // The run goes straight from RUNNING to TERMINATED, whereas a real run passes through
            // TERMINATING first.
            end(run, run.runningSince + runMillis, "TERMINATED", "SUCCESS", null);
            return true;
        }
        if (cluster.state.equals("TERMINATED")) {
            end(run, cluster.terminatedTime, "INTERNAL_ERROR", "FAILED", null);
            return true;
        }
        if (!cluster.state.equals("RUNNING")) {
            return false;
        }
        long at = Math.max(run.startTime, cluster.since);
        List<Path> jars = new ArrayList<>();
        for (String library : libraries(run)) {
            if (!isDbfsFile(library)) {
                end(run, at, "INTERNAL_ERROR", "FAILED", "Library installation failed for library " + library + ": the file does not exist in DBFS.");
                return true;
            }
            jars.add(dbfs.local(library));
        }
        String mainClass = String.valueOf(((Map<?, ?>) run.settings.get("spark_jar_task")).get("main_class_name"));
        if (!containsClass(jars, mainClass)) {
            String error = "java.lang.ClassNotFoundException: " + mainClass;
            end(run, at, "TERMINATED", "FAILED", error);
            return true;
        }
        run.runningSince = at;
        run.lifeCycle = "RUNNING";
        return true;
    }

    @SuppressWarnings("unchecked")
    private static List<String> libraries(Run run) {
        List<String> jars = new ArrayList<>();
        if (run.settings.get("libraries") instanceof List) {
            for (Object library : (List<Object>) run.settings.get("libraries")) {
                // Only jar libraries are collected here; maven, pypi, whl and other library kinds
                // are skipped without error, where Databricks would install them.
                if (library instanceof Map && ((Map<String, Object>) library).get("jar") != null) {
                    jars.add(((Map<String, Object>) library).get("jar").toString());
                }
            }
        }
        return jars;
    }

    private static boolean containsClass(List<Path> jars, String className) throws IOException {
        String entry = className.replace('.', '/') + ".class";
        for (Path jar : jars) {
            // Only the presence of the class file in a jar is checked; unlike on Databricks, the
            // main class is never loaded or run, so a jar whose main method would fail still ends
            // SUCCESS after runMillis.
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                if (zip.getEntry(entry) != null) {
                    return true;
                }
            } catch (java.util.zip.ZipException e) {
                // not a jar: it holds no class
            }
        }
        return false;
    }

    private static long toLong(Object value) {
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            throw ApiError.invalid("Not a number: " + value);
        }
    }
}
