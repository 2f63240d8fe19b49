// Stand-in for Amazon EMR: the AWS JSON calls the dispatcher makes, clusters and steps in memory (see below).
package io.milerix.platform.stubs.emr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;

/**
 * Stand-in for Amazon EMR: the AWS JSON 1.1 protocol (POST /, header X-Amz-Target: ElasticMapReduce.&lt;Operation&gt;)
 * for RunJobFlow, AddJobFlowSteps, DescribeCluster, DescribeStep, CancelSteps, TerminateJobFlows,
 * ListInstanceGroups and GetManagedScalingPolicy. Clusters and steps are kept in memory. A cluster moves
 * STARTING, BOOTSTRAPPING (its bootstrap scripts must exist in the storage), then RUNNING while a step runs and
 * WAITING when idle, and ends TERMINATED after its last step unless kept alive (TERMINATED_WITH_ERRORS when a step
 * fails with TERMINATE_CLUSTER or bootstrapping fails). Each step runs as a local process: its jar's main class with
 * its arguments on the cluster's classpath (command-runner.jar runs the arguments as a command), in a step folder,
 * with a spark-submit on its PATH that runs Spark's SparkSubmit on that classpath. The exit code decides COMPLETED or
 * FAILED; stdout and stderr are copied under the cluster's s3 log URI. s3://bucket/key names the file
 * &lt;storage root&gt;/bucket/key, as the cloud-storage stand-in keeps it.
 */
public class EmrStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /** What Spark's launcher adds to a driver JVM on Java 17. */
    private static final String JAVA_MODULE_OPTIONS = "-XX:+IgnoreUnrecognizedVMOptions"
            + " --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED"
            + " --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED"
            + " --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED"
            + " --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED"
            + " --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED"
            + " --add-opens=java.base/sun.nio.cs=ALL-UNNAMED --add-opens=java.base/sun.security.action=ALL-UNNAMED"
            + " --add-opens=java.base/sun.util.calendar=ALL-UNNAMED -Djdk.reflect.useDirectMethodHandle=false";
    /** How long a cluster stays STARTING and then BOOTSTRAPPING (a real cluster takes minutes), and TERMINATING. */
    private static final long STARTUP_PHASE_MILLIS = 2000;
    private static final long PHASE_MILLIS = 300;

    private final HttpServer server;
    private final File storageRoot;
    private final String clusterClasspath;
    private final File workRoot;
    private final Map<String, Cluster> clusters = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000000L);

    private EmrStandIn(int port, File storageRoot, String clusterClasspath) throws IOException {
        this.storageRoot = storageRoot;
        this.clusterClasspath = clusterClasspath;
        this.workRoot = Files.createTempDirectory("emr-standin").toFile();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stop();
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(workRoot.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
            }
        }));
    }

    /**
     * @param port             0 for a free port
     * @param storageRoot      the folder that holds the s3 buckets (the cloud-storage stand-in's root)
     * @param clusterClasspath the software of the cluster's nodes: the classpath its steps run on
     * @param heldClusters     clusters kept alive from the start, each &lt;log uri&gt;&lt;cluster id&gt;
     */
    public static EmrStandIn start(int port, File storageRoot, String clusterClasspath, String... heldClusters) throws IOException {
        EmrStandIn standIn = new EmrStandIn(port, storageRoot, clusterClasspath);
        for (String held : heldClusters) {
            String id = held.substring(held.lastIndexOf('/') + 1);
            ObjectNode request = JSON.createObjectNode().put("Name", id).put("LogUri", held.substring(0, held.length() - id.length()));
            request.putObject("Instances").put("KeepJobFlowAliveWhenNoSteps", true);
            standIn.runJobFlow(id, request);
        }
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server and every step still running. */
    public void stop() {
        server.stop(0);
        for (Cluster cluster : clusters.values()) {
            cluster.steps.forEach(step -> { if (step.process != null) step.stopProcess(); });
            cluster.runner.shutdownNow();
        }
    }

    /**
     * Arguments: [port (3050)] [storage root (java.io.tmpdir/milerix-cloud-storage)] [cluster classpath (own)]
     * [clusters held from the start, &lt;log uri&gt;&lt;cluster id&gt;,...].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3050;
        File root = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/milerix-cloud-storage");
        String classpath = args.length > 2 ? args[2] : System.getProperty("java.class.path");
        EmrStandIn standIn = start(port, root, classpath, args.length > 3 ? args[3].split(",") : new String[0]);
        System.out.println("EMR stand-in on http://127.0.0.1:" + standIn.getPort() + ", storage " + root);
    }

    // ---------------------------------------------------------------- protocol

    private static class EmrException extends RuntimeException {
        final String type;

        EmrException(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode response;
        try (InputStream in = exchange.getRequestBody()) {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (!"POST".equals(exchange.getRequestMethod()) || target == null || !target.startsWith("ElasticMapReduce.")) {
                throw new EmrException("UnknownOperationException", "Expected POST with X-Amz-Target ElasticMapReduce.<Operation>");
            }
            byte[] body = in.readAllBytes();
            JsonNode request = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            response = dispatch(target.substring("ElasticMapReduce.".length()), request);
        } catch (EmrException e) {
            status = 400;
            response = JSON.createObjectNode().put("__type", e.type).put("message", e.getMessage());
        } catch (Exception e) {
            status = e instanceof IOException ? 400 : 500;
            response = JSON.createObjectNode().put("__type", status == 400 ? "SerializationException" : "InternalServerError")
                    .put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode dispatch(String operation, JsonNode request) {
        switch (operation) {
            case "RunJobFlow":
                return runJobFlow("j-" + Long.toString(ids.incrementAndGet(), 36).toUpperCase(), request);
            case "AddJobFlowSteps":
                return addJobFlowSteps(request);
            case "DescribeCluster":
                return JSON.createObjectNode().set("Cluster", cluster(text(request, "ClusterId")).describe());
            case "DescribeStep":
                return JSON.createObjectNode().set("Step", cluster(text(request, "ClusterId")).step(text(request, "StepId")).describe());
            case "CancelSteps":
                return cancelSteps(request);
            case "TerminateJobFlows":
                for (JsonNode id : request.path("JobFlowIds")) {
                    // Termination protection is not honoured here: every listed cluster is
                    // terminated. EMR refuses to terminate a cluster whose TerminationProtected is
                    // set.
                    cluster(id.asText()).terminate("USER_REQUEST", "Terminated by user request", false);
                }
                return JSON.createObjectNode();
            case "ListInstanceGroups":
                return listInstanceGroups(cluster(text(request, "ClusterId")));
            case "GetManagedScalingPolicy": {
                Cluster cluster = cluster(text(request, "ClusterId"));
                ObjectNode result = JSON.createObjectNode();
                if (cluster.scalingPolicy != null) {
                    result.set("ManagedScalingPolicy", cluster.scalingPolicy);
                }
                return result;
            }
            default:
                throw new EmrException("UnknownOperationException", "Operation not served by the EMR stand-in: " + operation);
        }
    }

    private static String text(JsonNode request, String field) {
        JsonNode value = request.get(field);
        if (value == null || value.asText().isEmpty()) {
            throw new EmrException("ValidationException", field + " is required");
        }
        return value.asText();
    }

    private Cluster cluster(String id) {
        Cluster cluster = clusters.get(id);
        if (cluster == null) {
            throw new EmrException("InvalidRequestException", "Cluster id '" + id + "' is not valid.");
        }
        return cluster;
    }

    /** A policy without compute limits scales nothing: it is not kept. */
    private static JsonNode scalingPolicy(JsonNode policy) {
        return policy.has("ComputeLimits") ? policy : null;
    }

    private JsonNode runJobFlow(String id, JsonNode request) {
        // Only Name is checked here. Amazon EMR's RunJobFlow also requires Instances and rejects a
        // request without it. This stub accepts such a request and reads any missing instance
        // settings as defaults.
        Cluster cluster = new Cluster(id, text(request, "Name"), request);
        clusters.put(cluster.id, cluster);
        for (JsonNode step : request.path("Steps")) {
            cluster.addStep(step);
        }
        new Thread(cluster::startUp, "emr-standin-" + cluster.id).start();
        return JSON.createObjectNode().put("JobFlowId", cluster.id);
    }

    private JsonNode addJobFlowSteps(JsonNode request) {
        Cluster cluster = cluster(text(request, "JobFlowId"));
        if (cluster.state.startsWith("TERMINAT")) {
            throw new EmrException("ValidationException", "A job flow that is shutting down, terminated, or finished may not be modified.");
        }
        ArrayNode stepIds = JSON.createArrayNode();
        for (JsonNode step : request.path("Steps")) {
            stepIds.add(cluster.addStep(step).id);
        }
        return JSON.createObjectNode().set("StepIds", stepIds);
    }

    private JsonNode cancelSteps(JsonNode request) {
        Cluster cluster = cluster(text(request, "ClusterId"));
        ArrayNode infos = JSON.createArrayNode();
        for (JsonNode id : request.path("StepIds")) {
            Step step = cluster.step(id.asText());
            // The request's StepCancellationOption is ignored, so a running step's process is
            // always killed forcibly. EMR sends an interrupt by default and kills the process only
            // when TERMINATE_PROCESS is asked for.
            boolean cancelled = step.cancel();
            infos.addObject().put("StepId", step.id).put("Status", cancelled ? "SUBMITTED" : "FAILED")
                    .put("Reason", cancelled ? "" : "Step is " + step.state + " and cannot be cancelled");
        }
        return JSON.createObjectNode().set("CancelStepsInfoList", infos);
    }

    private JsonNode listInstanceGroups(Cluster cluster) {
        ArrayNode groups = JSON.createArrayNode();
        int index = 0;
        for (JsonNode group : cluster.request.path("Instances").path("InstanceGroups")) {
            boolean up = cluster.state.equals("RUNNING") || cluster.state.equals("WAITING");
            ObjectNode node = groups.addObject();
            node.put("Id", "ig-" + cluster.id.substring(2) + (index++));
            node.put("Name", group.path("Name").asText(group.path("InstanceRole").asText()));
            node.put("Market", group.path("Market").asText("ON_DEMAND"));
            node.put("InstanceGroupType", group.path("InstanceRole").asText());
            node.put("InstanceType", group.path("InstanceType").asText());
            node.put("RequestedInstanceCount", group.path("InstanceCount").asInt());
            node.put("RunningInstanceCount", up ? group.path("InstanceCount").asInt() : 0);
            node.putObject("Status").put("State", up ? "RUNNING" : cluster.state.startsWith("TERMINATED") ? "TERMINATED" : "PROVISIONING");
        }
        return JSON.createObjectNode().set("InstanceGroups", groups);
    }

    private static ObjectNode timeline(ObjectNode parent, String... namesAndMillis) {
        ObjectNode timeline = parent.putObject("Timeline");
        for (int i = 0; i < namesAndMillis.length; i += 2) {
            long millis = Long.parseLong(namesAndMillis[i + 1]);
            if (millis > 0) {
                timeline.put(namesAndMillis[i], millis / 1000.0);
            }
        }
        return timeline;
    }

    /** s3://bucket/key (and s3a, s3n) is a file of the storage root; anything else is a local path. */
    private File localFile(String location) {
        URI uri = URI.create(location);
        if (uri.getScheme() != null && uri.getScheme().startsWith("s3")) {
            return new File(new File(storageRoot, uri.getAuthority()), uri.getPath());
        }
        return new File(uri.getScheme() == null ? location : uri.getPath());
    }

    // ---------------------------------------------------------------- clusters and steps

    private class Cluster {
        final String id;
        final String name;
        final JsonNode request;
        final List<Step> steps = new CopyOnWriteArrayList<>();
        final CountDownLatch ready = new CountDownLatch(1);
        final ExecutorService runner;
        final boolean keepAlive;
        final File home;
        volatile String state = "STARTING";
        volatile String reasonCode = "";
        volatile String reasonMessage = "Provisioning";
        volatile JsonNode scalingPolicy;
        final long created = System.currentTimeMillis();
        volatile long readyAt;
        volatile long endedAt;

        Cluster(String id, String name, JsonNode request) {
            this.id = id;
            this.name = name;
            this.request = request;
            this.keepAlive = request.path("Instances").path("KeepJobFlowAliveWhenNoSteps").asBoolean(false);
            this.runner = Executors.newFixedThreadPool(Math.max(1, request.path("StepConcurrencyLevel").asInt(1)));
            this.scalingPolicy = scalingPolicy(request.path("ManagedScalingPolicy"));
            this.home = new File(workRoot, id);
        }

        /** STARTING, then BOOTSTRAPPING (every bootstrap script must exist), then ready for steps. */
        void startUp() {
            try {
                Thread.sleep(STARTUP_PHASE_MILLIS);
                setState("BOOTSTRAPPING", "", "Running bootstrap actions");
                // Bootstrap scripts are only checked for existence and are never run. EMR runs
                // each bootstrap action on the cluster's nodes before the cluster is ready.
                for (JsonNode action : request.path("BootstrapActions")) {
                    String path = action.path("ScriptBootstrapAction").path("Path").asText();
                    if (!localFile(path).isFile()) {
                        terminate("BOOTSTRAP_FAILURE", "Bootstrap action " + action.path("Name").asText() + " failed: " + path + " does not exist", true);
                        return;
                    }
                }
                new File(home, "bin").mkdirs();
                File sparkSubmit = new File(home, "bin/spark-submit");
                Files.write(sparkSubmit.toPath(), ("#!/bin/sh\n# spark-submit of this cluster: Spark's SparkSubmit on the cluster's classpath\nexec \""
                        + JAVA + "\" " + JAVA_MODULE_OPTIONS + " -cp \"" + clusterClasspath + "\" org.apache.spark.deploy.SparkSubmit \"$@\"\n")
                        .getBytes(StandardCharsets.UTF_8));
                sparkSubmit.setExecutable(true);
                Thread.sleep(STARTUP_PHASE_MILLIS);
                synchronized (this) {
                    if (state.startsWith("TERMINAT")) {
                        return;
                    }
                    readyAt = System.currentTimeMillis();
                    setState("WAITING", "", "Cluster ready to run steps.");
                }
                ready.countDown();
                idleCheck();
            } catch (Exception e) {
                terminate("INTERNAL_ERROR", String.valueOf(e.getMessage()), true);
            }
        }

        synchronized void setState(String state, String code, String message) {
            this.state = state;
            this.reasonCode = code;
            this.reasonMessage = message;
        }

        Step addStep(JsonNode config) {
            Step step = new Step(this, "s-" + Long.toString(ids.incrementAndGet(), 36).toUpperCase(), config);
            steps.add(step);
            runner.submit(step::run);
            return step;
        }

        Step step(String stepId) {
            return steps.stream().filter(s -> s.id.equals(stepId)).findFirst()
                    .orElseThrow(() -> new EmrException("InvalidRequestException", "Step id '" + stepId + "' is not valid."));
        }

        /** With no step left to run: WAITING when kept alive, else the cluster ends. */
        synchronized void idleCheck() {
            if (state.startsWith("TERMINAT") || readyAt == 0) {
                return;
            }
            boolean busy = steps.stream().anyMatch(s -> s.state.equals("PENDING") || s.state.equals("RUNNING"));
            if (busy) {
                setState("RUNNING", "", "Running step");
            } else if (keepAlive) {
                setState("WAITING", "", "Cluster ready after last step completed.");
            } else {
                terminate("ALL_STEPS_COMPLETED", "Steps completed", false);
            }
        }

        /** TERMINATING (running steps are stopped, pending ones cancelled), then TERMINATED. */
        synchronized void terminate(String code, String message, boolean withErrors) {
            if (state.startsWith("TERMINAT")) {
                return;
            }
            setState("TERMINATING", code, message);
            ready.countDown();
            for (Step step : steps) {
                step.cancel();
            }
            new Thread(() -> {
                try {
                    Thread.sleep(PHASE_MILLIS);
                } catch (InterruptedException ignored) {
                }
                endedAt = System.currentTimeMillis();
                setState(withErrors ? "TERMINATED_WITH_ERRORS" : "TERMINATED", code, message);
                runner.shutdownNow();
            }).start();
        }

        /**
         * Only a few fields are returned here. EMR's DescribeCluster also gives fields such as
         * ReleaseLabel, Applications, Tags and MasterPublicDnsName, which are absent from this
         * description.
         */
        JsonNode describe() {
            ObjectNode node = JSON.createObjectNode();
            node.put("Id", id).put("Name", name);
            ObjectNode status = node.putObject("Status");
            status.put("State", state);
            status.putObject("StateChangeReason").put("Code", reasonCode).put("Message", reasonMessage);
            timeline(status, "CreationDateTime", "" + created, "ReadyDateTime", "" + readyAt, "EndDateTime", "" + endedAt);
            for (String field : new String[]{"LogUri", "ServiceRole", "SecurityConfiguration"}) {
                if (request.hasNonNull(field)) {
                    node.put(field, request.get(field).asText());
                }
            }
            ObjectNode ec2 = node.putObject("Ec2InstanceAttributes");
            JsonNode instances = request.path("Instances");
            if (instances.hasNonNull("Ec2SubnetId")) {
                ec2.put("Ec2SubnetId", instances.get("Ec2SubnetId").asText());
            }
            if (instances.hasNonNull("Ec2KeyName")) {
                ec2.put("Ec2KeyName", instances.get("Ec2KeyName").asText());
            }
            node.put("StepConcurrencyLevel", request.path("StepConcurrencyLevel").asInt(1));
            return node;
        }
    }

    private class Step {
        final Cluster cluster;
        final String id;
        final JsonNode config;
        final long created = System.currentTimeMillis();
        volatile String state = "PENDING";
        volatile long startedAt;
        volatile long endedAt;
        volatile String failureReason;
        volatile String failureMessage;
        volatile String logFile;
        volatile Process process;

        Step(Cluster cluster, String id, JsonNode config) {
            this.cluster = cluster;
            this.id = id;
            this.config = config;
        }

        /** A pending step is cancelled; a running one is stopped and ends CANCELLED. */
        synchronized boolean cancel() {
            if (state.equals("PENDING")) {
                state = "CANCELLED";
                endedAt = System.currentTimeMillis();
                return true;
            }
            if (state.equals("RUNNING")) {
                state = "CANCEL_PENDING";
                if (process != null) {
                    stopProcess();
                }
                return true;
            }
            return false;
        }

        /** The step's process and what it started (the spark-submit of command-runner steps). */
        void stopProcess() {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }

        void run() {
            try {
                cluster.ready.await();
                File dir = new File(cluster.home, "steps/" + id);
                dir.mkdirs();
                synchronized (this) {
                    if (!state.equals("PENDING") || cluster.state.startsWith("TERMINAT")) {
                        state = state.equals("PENDING") ? "CANCELLED" : state;
                        return;
                    }
                    process = command(dir).start();
                    state = "RUNNING";
                    startedAt = System.currentTimeMillis();
                }
                cluster.idleCheck();
                int exit = process.waitFor();
                copyLogs(dir);
                synchronized (this) {
                    endedAt = System.currentTimeMillis();
                    if (state.equals("CANCEL_PENDING")) {
                        state = "CANCELLED";
                    } else if (exit == 0) {
                        state = "COMPLETED";
                    } else {
                        fail("Step failed with exit code " + exit, lastLine(new File(dir, "stderr")));
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                synchronized (this) {
                    endedAt = System.currentTimeMillis();
                    fail("Step could not be started", String.valueOf(e.getMessage()));
                }
            }
            if (state.equals("FAILED")) {
                String action = config.path("ActionOnFailure").asText("CONTINUE");
                if (action.startsWith("TERMINATE")) {
                    cluster.terminate("STEP_FAILURE", "Shut down as step failed", true);
                } else if (action.equals("CANCEL_AND_WAIT")) {
                    cluster.steps.forEach(s -> { if (s.state.equals("PENDING")) s.cancel(); });
                }
            }
            cluster.idleCheck();
        }

        private void fail(String reason, String message) {
            state = "FAILED";
            failureReason = reason;
            failureMessage = message;
        }

        private ProcessBuilder command(File dir) throws IOException {
            JsonNode jarStep = config.path("HadoopJarStep");
            String jar = jarStep.path("Jar").asText();
            List<String> args = new ArrayList<>();
            jarStep.path("Args").forEach(arg -> args.add(arg.asText()));
            List<String> command = new ArrayList<>();
            if (jar.endsWith("command-runner.jar")) {
                command.addAll(args);
            } else {
                File localJar = localFile(jar);
                String mainClass = jarStep.path("MainClass").asText(null);
                if (mainClass == null) {
                    try (JarFile jarFile = new JarFile(localJar)) {
                        mainClass = jarFile.getManifest().getMainAttributes().getValue("Main-Class");
                    }
                }
                // A custom jar runs here as a plain java process on the cluster classpath. EMR
                // runs such a step with hadoop jar on the cluster's primary node.
                command.add(JAVA);
                command.add("-cp");
                command.add((localJar.isFile() ? localJar.getAbsolutePath() + File.pathSeparator : "") + clusterClasspath);
                command.add(mainClass);
                command.addAll(args);
            }
            ProcessBuilder builder = new ProcessBuilder(command).directory(dir)
                    .redirectOutput(new File(dir, "stdout")).redirectError(new File(dir, "stderr"));
            builder.environment().put("PATH", new File(cluster.home, "bin").getAbsolutePath() + File.pathSeparator
                    + builder.environment().getOrDefault("PATH", ""));
            return builder;
        }

        /** EMR keeps a step's logs under &lt;log uri&gt;&lt;cluster id&gt;/steps/&lt;step id&gt;/. */
        private void copyLogs(File dir) throws IOException {
            String logUri = cluster.request.path("LogUri").asText("");
            if (!logUri.startsWith("s3")) {
                return;
            }
            String stepLogs = logUri + (logUri.endsWith("/") ? "" : "/") + cluster.id + "/steps/" + id + "/";
            File target = localFile(stepLogs);
            target.mkdirs();
            // Logs are copied once, after the process ends, and left uncompressed. EMR uploads
            // step logs as gzip files such as stderr.gz, so readers of this storage find plain
            // stdout and stderr, and LogFile points at the plain stderr.
            for (String name : new String[]{"stdout", "stderr"}) {
                Files.copy(new File(dir, name).toPath(), new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            logFile = stepLogs + "stderr";
        }

        private String lastLine(File file) {
            try {
                List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
                for (int i = lines.size() - 1; i >= 0; i--) {
                    if (!lines.get(i).trim().isEmpty()) {
                        return lines.get(i).trim();
                    }
                }
            } catch (IOException ignored) {
            }
            return "";
        }

        /**
         * The step's Config (jar, main class, arguments) and ActionOnFailure are left out. EMR's
         * DescribeStep returns both.
         */
        JsonNode describe() {
            ObjectNode node = JSON.createObjectNode();
            node.put("Id", id).put("Name", config.path("Name").asText());
            ObjectNode status = node.putObject("Status");
            status.put("State", state);
            if (failureReason != null) {
                ObjectNode failure = status.putObject("FailureDetails").put("Reason", failureReason).put("Message", failureMessage);
                if (logFile != null) {
                    failure.put("LogFile", logFile);
                }
            }
            timeline(status, "CreationDateTime", "" + created, "StartDateTime", "" + startedAt, "EndDateTime", "" + endedAt);
            return node;
        }
    }
}
