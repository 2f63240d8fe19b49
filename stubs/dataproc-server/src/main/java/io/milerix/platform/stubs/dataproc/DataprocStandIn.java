// Stand-in for Google Cloud Dataproc: its gRPC v1 and REST v1beta2 calls, clusters and jobs in memory (see below).
package io.milerix.platform.stubs.dataproc;

import com.google.cloud.dataproc.v1.AutoscalingPolicy;
import com.google.cloud.dataproc.v1.Cluster;
import com.google.cloud.dataproc.v1.ClusterConfig;
import com.google.cloud.dataproc.v1.ClusterOperationMetadata;
import com.google.cloud.dataproc.v1.ClusterOperationStatus;
import com.google.cloud.dataproc.v1.ClusterStatus;
import com.google.cloud.dataproc.v1.CreateAutoscalingPolicyRequest;
import com.google.cloud.dataproc.v1.CreateClusterRequest;
import com.google.cloud.dataproc.v1.CancelJobRequest;
import com.google.cloud.dataproc.v1.DeleteAutoscalingPolicyRequest;
import com.google.cloud.dataproc.v1.DeleteClusterRequest;
import com.google.cloud.dataproc.v1.GetAutoscalingPolicyRequest;
import com.google.cloud.dataproc.v1.GetClusterRequest;
import com.google.cloud.dataproc.v1.GetJobRequest;
import com.google.cloud.dataproc.v1.Job;
import com.google.cloud.dataproc.v1.JobMetadata;
import com.google.cloud.dataproc.v1.JobPlacement;
import com.google.cloud.dataproc.v1.JobReference;
import com.google.cloud.dataproc.v1.JobStatus;
import com.google.cloud.dataproc.v1.ListAutoscalingPoliciesRequest;
import com.google.cloud.dataproc.v1.ListAutoscalingPoliciesResponse;
import com.google.cloud.dataproc.v1.NodeInitializationAction;
import com.google.cloud.dataproc.v1.SparkJob;
import com.google.cloud.dataproc.v1.SubmitJobRequest;
import com.google.cloud.dataproc.v1.UpdateAutoscalingPolicyRequest;
import com.google.cloud.dataproc.v1.UpdateClusterRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.longrunning.GetOperationRequest;
import com.google.longrunning.Operation;
import com.google.protobuf.Any;
import com.google.protobuf.Empty;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.google.protobuf.util.Timestamps;
import com.google.rpc.Code;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;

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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Google Cloud Dataproc. It serves, over plain-text gRPC, the v1 services the dispatcher's client calls:
 * ClusterController (CreateCluster, UpdateCluster of the worker count, DeleteCluster, GetCluster), JobController
 * (SubmitJobAsOperation, GetJob, CancelJob), AutoscalingPolicyService (Create, Update, Get, List, Delete) and
 * google.longrunning.Operations.GetOperation for the long-running operations; and, over plain HTTP on a second port,
 * the REST v1beta2 cluster calls GET .../clusters/{name}, POST .../clusters/{name}:stop and :start. When started with
 * an access token, every call must carry "authorization: Bearer &lt;token&gt;".
 * <p>
 * Clusters, jobs, policies and operations are kept in memory. A cluster is CREATING, then RUNNING once its
 * initialization actions exist in the storage and its autoscaling policy exists (else ERROR); UPDATING, DELETING,
 * STOPPING/STOPPED and STARTING pass the same way; an idle cluster with an idle-delete TTL deletes itself. The v1
 * API has no stopped states: GetCluster reports them UNKNOWN, the v1beta2 REST call by name. A job is PENDING until its
 * cluster runs, SETUP_DONE once its jars are found, RUNNING while its driver runs as a local process (the Spark job's
 * main class and arguments, with its jars before the cluster's classpath, and the cluster's "spark:" properties and
 * the job's properties as system properties, Spark in local mode), then DONE or ERROR by the exit code, or
 * CANCEL_PENDING, CANCEL_STARTED and CANCELLED when cancelled. The driver output goes to
 * gs://&lt;config bucket&gt;/google-cloud-dataproc-metainfo/&lt;cluster uuid&gt;/jobs/&lt;job id&gt;/driveroutput.000000000.
 * gs://bucket/key names the file &lt;storage root&gt;/bucket/key, as the cloud-storage stand-in keeps it.
 */
public class DataprocStandIn {

    private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    /** What Spark's launcher adds to a driver JVM on Java 17. */
    private static final List<String> JAVA_MODULE_OPTIONS = Arrays.asList("-XX:+IgnoreUnrecognizedVMOptions",
            "--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED",
            "--add-opens=java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens=java.base/java.io=ALL-UNNAMED",
            "--add-opens=java.base/java.net=ALL-UNNAMED", "--add-opens=java.base/java.nio=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED", "--add-opens=java.base/java.util.concurrent=ALL-UNNAMED",
            "--add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED", "--add-opens=java.base/sun.nio.ch=ALL-UNNAMED",
            "--add-opens=java.base/sun.nio.cs=ALL-UNNAMED", "--add-opens=java.base/sun.security.action=ALL-UNNAMED",
            "--add-opens=java.base/sun.util.calendar=ALL-UNNAMED", "-Djdk.reflect.useDirectMethodHandle=false");
    /** How long a cluster stays CREATING (a real one takes minutes), and the other passing states. */
    private static final long CREATE_MILLIS = 1500;
    private static final long PHASE_MILLIS = 300;
    private static final Metadata.Key<String> AUTHORIZATION = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final Pattern REST_CLUSTER = Pattern.compile("/(v1|v1beta2)/projects/([^/]+)/regions/([^/]+)/clusters/([^/:]+)(:(stop|start))?");
    private static final Pattern CLUSTER_NAME = Pattern.compile("[a-z]([-a-z0-9]{0,49}[a-z0-9])?");

    private final Server grpc;
    private final HttpServer rest;
    private final File storageRoot;
    private final String clusterClasspath;
    private final String token;
    private final File workRoot;
    private final Map<String, DpCluster> clusters = new ConcurrentHashMap<>();
    private final Map<String, DpJob> jobs = new ConcurrentHashMap<>();
    private final Map<String, AutoscalingPolicy> policies = new ConcurrentHashMap<>();
    private final Map<String, Op> operations = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "dataproc-standin-timer");
        thread.setDaemon(true);
        return thread;
    });

    private DataprocStandIn(int port, int restPort, File storageRoot, String clusterClasspath, String token) throws IOException {
        this.storageRoot = storageRoot;
        this.clusterClasspath = clusterClasspath;
        this.token = token;
        this.workRoot = Files.createTempDirectory("dataproc-standin").toFile();
        ServerInterceptor authentication = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                if (!authorized(headers.get(AUTHORIZATION))) {
                    call.close(Status.UNAUTHENTICATED.withDescription("Request had invalid authentication credentials."), new Metadata());
                    return new ServerCall.Listener<Q>() {
                    };
                }
                return next.startCall(call, headers);
            }
        };
        this.grpc = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port))
                .addService(ServerInterceptors.intercept(clusterController(), authentication))
                .addService(ServerInterceptors.intercept(jobController(), authentication))
                .addService(ServerInterceptors.intercept(autoscalingPolicyService(), authentication))
                .addService(ServerInterceptors.intercept(operationsService(), authentication))
                .build().start();
        this.rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        this.rest.createContext("/", this::handleRest);
        this.rest.setExecutor(Executors.newCachedThreadPool());
        this.rest.start();
        timer.scheduleWithFixedDelay(this::deleteIdleClusters, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * @param port             gRPC port, 0 for a free one
     * @param restPort         REST port, 0 for a free one
     * @param storageRoot      the folder that holds the gs buckets (the cloud-storage stand-in's root)
     * @param clusterClasspath the software of the clusters' nodes: the classpath their jobs' drivers run on
     * @param token            the access token every call must carry, or null for none
     */
    public static DataprocStandIn start(int port, int restPort, File storageRoot, String clusterClasspath, String token) throws IOException {
        return new DataprocStandIn(port, restPort, storageRoot, clusterClasspath, token);
    }

    public int getPort() {
        return grpc.getPort();
    }

    public int getRestPort() {
        return rest.getAddress().getPort();
    }

    /** Stops both servers and every job driver still running. */
    public void stop() {
        grpc.shutdownNow();
        rest.stop(0);
        timer.shutdownNow();
        jobs.values().forEach(job -> { if (job.process != null) job.process.destroyForcibly(); });
    }

    /**
     * Arguments: [port (3060; REST on port + 1)] [storage root (java.io.tmpdir/milerix-cloud-storage)]
     * [cluster classpath (own)] [access token (none)] [clusters held from the start, project/region/name,...].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3060;
        File root = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/milerix-cloud-storage");
        String classpath = args.length > 2 ? args[2] : System.getProperty("java.class.path");
        DataprocStandIn standIn = start(port, port + 1, root, classpath, args.length > 3 ? args[3] : null);
        for (String cluster : args.length > 4 ? args[4].split(",") : new String[0]) {
            String[] key = cluster.split("/");
            standIn.createCluster(CreateClusterRequest.newBuilder().setProjectId(key[0]).setRegion(key[1])
                    .setCluster(Cluster.newBuilder().setClusterName(key[2])).build());
        }
        System.out.println("Dataproc stand-in: gRPC on 127.0.0.1:" + standIn.getPort() + ", REST on http://127.0.0.1:"
                + standIn.getRestPort() + ", storage " + root);
    }

    private boolean authorized(String authorization) {
        // Real Dataproc checks a Google OAuth access token. This stub only compares the header
        // with the configured token string, and with a null token it accepts every call, including
        // calls with no header.
        return token == null || ("Bearer " + token).equals(authorization);
    }

    // ---------------------------------------------------------------- gRPC services

    private interface Handler<Q, R> {
        R handle(Q request);
    }

    private static <Q extends Message, R extends Message> void unary(ServerServiceDefinition.Builder service, String serviceName,
                                                                     String method, Q request, R response, Handler<Q, R> handler) {
        MethodDescriptor<Q, R> descriptor = MethodDescriptor.<Q, R>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(serviceName, method))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(response))
                .build();
        service.addMethod(descriptor, ServerCalls.asyncUnaryCall((call, observer) -> {
            try {
                observer.onNext(handler.handle(call));
                observer.onCompleted();
            } catch (StatusRuntimeException e) {
                observer.onError(e);
            } catch (RuntimeException e) {
                observer.onError(Status.INTERNAL.withDescription(String.valueOf(e.getMessage())).asRuntimeException());
            }
        }));
    }

    private ServerServiceDefinition clusterController() {
        String name = "google.cloud.dataproc.v1.ClusterController";
        ServerServiceDefinition.Builder service = ServerServiceDefinition.builder(name);
        // Dataproc's ClusterController also serves ListClusters and DiagnoseCluster. They are not
        // registered here, so a client calling them gets gRPC UNIMPLEMENTED.
        unary(service, name, "CreateCluster", CreateClusterRequest.getDefaultInstance(), Operation.getDefaultInstance(), this::createCluster);
        unary(service, name, "UpdateCluster", UpdateClusterRequest.getDefaultInstance(), Operation.getDefaultInstance(), this::updateCluster);
        unary(service, name, "DeleteCluster", DeleteClusterRequest.getDefaultInstance(), Operation.getDefaultInstance(), this::deleteCluster);
        unary(service, name, "GetCluster", GetClusterRequest.getDefaultInstance(), Cluster.getDefaultInstance(),
                request -> cluster(request.getProjectId(), request.getRegion(), request.getClusterName()).view());
        return service.build();
    }

    private ServerServiceDefinition jobController() {
        String name = "google.cloud.dataproc.v1.JobController";
        ServerServiceDefinition.Builder service = ServerServiceDefinition.builder(name);
        // Dataproc's JobController also serves SubmitJob, ListJobs, UpdateJob and DeleteJob. This
        // stub registers only these three methods, so the others answer UNIMPLEMENTED.
        unary(service, name, "SubmitJobAsOperation", SubmitJobRequest.getDefaultInstance(), Operation.getDefaultInstance(),
                request -> submitJob(request).operation.view());
        unary(service, name, "GetJob", GetJobRequest.getDefaultInstance(), Job.getDefaultInstance(),
                request -> job(request.getProjectId(), request.getRegion(), request.getJobId()).view());
        unary(service, name, "CancelJob", CancelJobRequest.getDefaultInstance(), Job.getDefaultInstance(),
                request -> job(request.getProjectId(), request.getRegion(), request.getJobId()).cancel());
        return service.build();
    }

    private ServerServiceDefinition autoscalingPolicyService() {
        String name = "google.cloud.dataproc.v1.AutoscalingPolicyService";
        ServerServiceDefinition.Builder service = ServerServiceDefinition.builder(name);
        unary(service, name, "CreateAutoscalingPolicy", CreateAutoscalingPolicyRequest.getDefaultInstance(), AutoscalingPolicy.getDefaultInstance(),
                request -> putPolicy(request.getParent(), request.getPolicy(), true));
        unary(service, name, "UpdateAutoscalingPolicy", UpdateAutoscalingPolicyRequest.getDefaultInstance(), AutoscalingPolicy.getDefaultInstance(),
                request -> putPolicy(null, request.getPolicy(), false));
        unary(service, name, "GetAutoscalingPolicy", GetAutoscalingPolicyRequest.getDefaultInstance(), AutoscalingPolicy.getDefaultInstance(),
                request -> policy(request.getName()));
        unary(service, name, "ListAutoscalingPolicies", ListAutoscalingPoliciesRequest.getDefaultInstance(),
                ListAutoscalingPoliciesResponse.getDefaultInstance(), this::listPolicies);
        unary(service, name, "DeleteAutoscalingPolicy", DeleteAutoscalingPolicyRequest.getDefaultInstance(), Empty.getDefaultInstance(),
                this::deletePolicy);
        return service.build();
    }

    private ServerServiceDefinition operationsService() {
        String name = "google.longrunning.Operations";
        ServerServiceDefinition.Builder service = ServerServiceDefinition.builder(name);
        unary(service, name, "GetOperation", GetOperationRequest.getDefaultInstance(), Operation.getDefaultInstance(), request -> {
            Op op = operations.get(request.getName());
            if (op == null) {
                throw Status.NOT_FOUND.withDescription("Operation not found: " + request.getName()).asRuntimeException();
            }
            return op.view();
        });
        return service.build();
    }

    private static StatusRuntimeException error(Status status, String message) {
        return status.withDescription(message).asRuntimeException();
    }

    private static void require(String value, String field) {
        if (value == null || value.isEmpty()) {
            throw error(Status.INVALID_ARGUMENT, field + " is required");
        }
    }

    // ---------------------------------------------------------------- clusters

    private static String clusterKey(String project, String region, String name) {
        return "projects/" + project + "/regions/" + region + "/clusters/" + name;
    }

    private DpCluster cluster(String project, String region, String name) {
        require(project, "project_id");
        require(region, "region");
        require(name, "cluster_name");
        DpCluster cluster = clusters.get(clusterKey(project, region, name));
        if (cluster == null) {
            throw error(Status.NOT_FOUND, "Not found: Cluster " + clusterKey(project, region, name));
        }
        return cluster;
    }

    private Operation createCluster(CreateClusterRequest request) {
        require(request.getProjectId(), "project_id");
        require(request.getRegion(), "region");
        String name = request.getCluster().getClusterName();
        require(name, "cluster.cluster_name");
        if (!CLUSTER_NAME.matcher(name).matches()) {
            throw error(Status.INVALID_ARGUMENT, "Cluster name '" + name + "' must start with a lowercase letter followed by up to "
                    + "50 lowercase letters, numbers, or hyphens, and cannot end with a hyphen");
        }
        DpCluster cluster;
        synchronized (clusters) {
            String key = clusterKey(request.getProjectId(), request.getRegion(), name);
            if (clusters.containsKey(key)) {
                throw error(Status.ALREADY_EXISTS, "Already exists: Failed to create cluster: Cluster " + key);
            }
            cluster = new DpCluster(request.getProjectId(), request.getRegion(), request.getCluster());
            clusters.put(key, cluster);
        }
        Op op = cluster.operation("CREATE", "Create cluster with " + cluster.config.getWorkerConfig().getNumInstances() + " workers");
        timer.schedule(() -> cluster.boot(op), CREATE_MILLIS, TimeUnit.MILLISECONDS);
        return op.view();
    }

    private Operation updateCluster(UpdateClusterRequest request) {
        DpCluster cluster = cluster(request.getProjectId(), request.getRegion(), request.getClusterName());
        if (request.getUpdateMask().getPathsCount() == 0) {
            throw error(Status.INVALID_ARGUMENT, "update_mask is required");
        }
        ClusterConfig.Builder config = cluster.config.toBuilder();
        for (String path : request.getUpdateMask().getPathsList()) {
            // Dataproc accepts further update paths, such as secondary workers, labels, lifecycle
            // and autoscaling config. This stub rejects every path except the primary worker count
            // with INVALID_ARGUMENT.
            if (!path.equals("config.worker_config.num_instances")) {
                throw error(Status.INVALID_ARGUMENT, "Update of field '" + path + "' is not supported");
            }
            config.setWorkerConfig(config.getWorkerConfig().toBuilder().setNumInstances(request.getCluster().getConfig().getWorkerConfig().getNumInstances()));
        }
        synchronized (cluster) {
            if (!cluster.state.equals("RUNNING")) {
                throw error(Status.FAILED_PRECONDITION, "Cluster " + cluster.name + " is in state " + cluster.state + " and cannot be updated");
            }
            cluster.setState("UPDATING", "");
        }
        Op op = cluster.operation("UPDATE", "Update cluster");
        timer.schedule(() -> {
            synchronized (cluster) {
                cluster.config = config.build();
                cluster.setState("RUNNING", "");
            }
            op.done(cluster, Any.pack(cluster.view()), null);
        }, PHASE_MILLIS, TimeUnit.MILLISECONDS);
        return op.view();
    }

    private Operation deleteCluster(DeleteClusterRequest request) {
        return cluster(request.getProjectId(), request.getRegion(), request.getClusterName()).delete().view();
    }

    /** A running cluster with an idle-delete TTL and no job for that long deletes itself. */
    private void deleteIdleClusters() {
        for (DpCluster cluster : clusters.values()) {
            // Dataproc requires an idle-delete TTL of at least ten minutes. This stub takes any
            // positive number of seconds and checks it on the one-second timer, so a TTL of 2s
            // deletes an idle cluster after about 2 to 3 seconds.
            long ttl = cluster.config.getLifecycleConfig().getIdleDeleteTtl().getSeconds() * 1000;
            boolean busy = jobs.values().stream().anyMatch(job -> job.cluster == cluster && !job.isTerminal());
            try {
                if (ttl > 0 && cluster.state.equals("RUNNING") && !busy && System.currentTimeMillis() - cluster.lastActive > ttl) {
                    cluster.delete();
                }
            } catch (StatusRuntimeException e) {
                // deleted meanwhile
            }
        }
    }

    // ---------------------------------------------------------------- autoscaling policies

    /** projects/p/locations/r/... and full https URIs name the same policy as projects/p/regions/r/.... */
    private static String policyKey(String nameOrUri) {
        int start = nameOrUri.indexOf("projects/");
        return (start < 0 ? nameOrUri : nameOrUri.substring(start)).replace("/locations/", "/regions/");
    }

    private AutoscalingPolicy policy(String name) {
        AutoscalingPolicy policy = policies.get(policyKey(name));
        if (policy == null) {
            throw error(Status.NOT_FOUND, "Not found: Autoscaling policy " + name);
        }
        return policy;
    }

    private AutoscalingPolicy putPolicy(String parent, AutoscalingPolicy policy, boolean create) {
        if (!policy.hasWorkerConfig() || !policy.hasBasicAlgorithm()) {
            throw error(Status.INVALID_ARGUMENT, "worker_config and basic_algorithm are required");
        }
        if (policy.getWorkerConfig().getMaxInstances() < policy.getWorkerConfig().getMinInstances()) {
            throw error(Status.INVALID_ARGUMENT, "worker_config.max_instances must not be less than worker_config.min_instances");
        }
        synchronized (policies) {
            String key;
            if (create) {
                require(parent, "parent");
                require(policy.getId(), "policy.id");
                key = policyKey(parent) + "/autoscalingPolicies/" + policy.getId();
                if (policies.containsKey(key)) {
                    throw error(Status.ALREADY_EXISTS, "Already exists: Autoscaling policy " + key);
                }
            } else {
                require(policy.getName(), "policy.name");
                key = policyKey(policy(policy.getName()).getName());
            }
            AutoscalingPolicy stored = policy.toBuilder().setName(key).setId(key.substring(key.lastIndexOf('/') + 1)).build();
            policies.put(key, stored);
            return stored;
        }
    }

    private ListAutoscalingPoliciesResponse listPolicies(ListAutoscalingPoliciesRequest request) {
        require(request.getParent(), "parent");
        String prefix = policyKey(request.getParent()) + "/autoscalingPolicies/";
        ListAutoscalingPoliciesResponse.Builder response = ListAutoscalingPoliciesResponse.newBuilder();
        // Dataproc pages this list. This stub ignores page_size and page_token and returns every
        // matching policy in one response with no next_page_token.
        policies.values().stream().filter(policy -> policy.getName().startsWith(prefix)).forEach(response::addPolicies);
        return response.build();
    }

    private Empty deletePolicy(DeleteAutoscalingPolicyRequest request) {
        String key = policyKey(policy(request.getName()).getName());
        for (DpCluster cluster : clusters.values()) {
            if (!cluster.config.getAutoscalingConfig().getPolicyUri().isEmpty()
                    && policyKey(cluster.config.getAutoscalingConfig().getPolicyUri()).equals(key)) {
                throw error(Status.FAILED_PRECONDITION, "Autoscaling policy " + key + " is in use by cluster " + cluster.name);
            }
        }
        policies.remove(key);
        return Empty.getDefaultInstance();
    }

    // ---------------------------------------------------------------- jobs

    private DpJob job(String project, String region, String jobId) {
        require(project, "project_id");
        require(region, "region");
        require(jobId, "job_id");
        DpJob job = jobs.get(project + "/" + region + "/" + jobId);
        if (job == null) {
            throw error(Status.NOT_FOUND, "Not found: Job projects/" + project + "/regions/" + region + "/jobs/" + jobId);
        }
        return job;
    }

    private DpJob submitJob(SubmitJobRequest request) {
        Job job = request.getJob();
        // Dataproc also runs Hadoop, PySpark, Hive, Pig, Spark SQL and other job types. This stub
        // rejects every job without spark_job.
        if (!job.hasSparkJob()) {
            throw error(Status.INVALID_ARGUMENT, "The Dataproc stand-in runs Spark jobs only");
        }
        if (job.getSparkJob().getMainClass().isEmpty() && job.getSparkJob().getMainJarFileUri().isEmpty()) {
            throw error(Status.INVALID_ARGUMENT, "spark_job needs main_class or main_jar_file_uri");
        }
        // Dataproc can also place a job by cluster_labels alone. Here the placement's cluster name
        // is required, so a labels-only placement fails with INVALID_ARGUMENT "cluster_name is
        // required".
        DpCluster cluster = cluster(request.getProjectId(), request.getRegion(), job.getPlacement().getClusterName());
        String jobId = job.getReference().getJobId().isEmpty() ? UUID.randomUUID().toString().replace("-", "") : job.getReference().getJobId();
        DpJob dpJob;
        synchronized (jobs) {
            String key = request.getProjectId() + "/" + request.getRegion() + "/" + jobId;
            if (jobs.containsKey(key)) {
                throw error(Status.ALREADY_EXISTS, "Already exists: Job " + key);
            }
            synchronized (cluster) {
                if (!Arrays.asList("CREATING", "RUNNING", "UPDATING").contains(cluster.state)) {
                    throw error(Status.FAILED_PRECONDITION, "Cluster " + cluster.name + " is in state " + cluster.state + " and cannot run jobs");
                }
                cluster.lastActive = System.currentTimeMillis();
            }
            dpJob = new DpJob(cluster, jobId, job);
            jobs.put(key, dpJob);
        }
        new Thread(dpJob::run, "dataproc-standin-job-" + jobId).start();
        return dpJob;
    }

    /** gs://bucket/key is a file of the storage root, file:// and plain paths local files; other schemes none. */
    private File localFile(String location) {
        URI uri = URI.create(location);
        if ("gs".equals(uri.getScheme())) {
            return new File(new File(storageRoot, uri.getAuthority()), uri.getPath());
        }
        return uri.getScheme() == null ? new File(location) : "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    // ---------------------------------------------------------------- REST v1beta2

    private void handleRest(HttpExchange exchange) throws IOException {
        int status = 200;
        String response;
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
            Matcher path = REST_CLUSTER.matcher(exchange.getRequestURI().getPath());
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw error(Status.UNAUTHENTICATED, "Request had invalid authentication credentials.");
            }
            if (!path.matches()) {
                throw error(Status.NOT_FOUND, "No such resource: " + exchange.getRequestURI().getPath());
            }
            DpCluster cluster = cluster(path.group(2), path.group(3), path.group(4));
            String verb = path.group(6);
            if (verb == null && exchange.getRequestMethod().equals("GET")) {
                response = cluster.restJson();
            } else if (verb != null && exchange.getRequestMethod().equals("POST")) {
                response = restOperation(verb.equals("stop") ? cluster.stop() : cluster.start());
            } else {
                // Dataproc's REST API serves other cluster calls, for example DELETE, and the job
                // calls too. This stub answers any method other than GET on a cluster or POST with
                // :stop/:start as 501. It treats a v1 path the same as v1beta2.
                throw error(Status.UNIMPLEMENTED, exchange.getRequestMethod() + " is not served for " + exchange.getRequestURI().getPath());
            }
        } catch (StatusRuntimeException e) {
            status = httpStatus(e.getStatus().getCode());
            JsonObject error = new JsonObject();
            error.addProperty("code", status);
            error.addProperty("message", e.getStatus().getDescription());
            error.addProperty("status", e.getStatus().getCode().name());
            JsonObject body = new JsonObject();
            body.add("error", error);
            response = body.toString();
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int httpStatus(Status.Code code) {
        switch (code) {
            case INVALID_ARGUMENT:
            case FAILED_PRECONDITION:
                return 400;
            case UNAUTHENTICATED:
                return 401;
            case NOT_FOUND:
                return 404;
            case ALREADY_EXISTS:
                return 409;
            case UNIMPLEMENTED:
                return 501;
            default:
                return 500;
        }
    }

    /** The operation in v1beta2's JSON form (its metadata a v1beta2 ClusterOperationMetadata). */
    private static String restOperation(Op op) throws IOException {
        JsonObject operation = JsonParser.parseString(JsonFormat.printer().print(op.view().toBuilder().clearMetadata())).getAsJsonObject();
        JsonObject metadata = JsonParser.parseString(JsonFormat.printer().print(op.metadata.unpack(ClusterOperationMetadata.class))).getAsJsonObject();
        JsonObject typed = new JsonObject();
        typed.addProperty("@type", "type.googleapis.com/google.cloud.dataproc.v1beta2.ClusterOperationMetadata");
        metadata.entrySet().forEach(entry -> typed.add(entry.getKey(), entry.getValue()));
        operation.add("metadata", typed);
        return operation.toString();
    }

    // ---------------------------------------------------------------- operations

    private class Op {
        final String name;
        volatile Any metadata;
        volatile boolean done;
        volatile Any response;
        volatile com.google.rpc.Status error;

        Op(String project, String region, Message metadata) {
            this.name = "projects/" + project + "/regions/" + region + "/operations/" + UUID.randomUUID();
            this.metadata = Any.pack(metadata);
            operations.put(name, this);
        }

        /** A cluster operation ends: its metadata DONE, with the response or the error. */
        void done(DpCluster cluster, Any response, com.google.rpc.Status error) {
            try {
                ClusterOperationMetadata current = metadata.unpack(ClusterOperationMetadata.class);
                metadata = Any.pack(current.toBuilder().addStatusHistory(current.getStatus())
                        .setStatus(ClusterOperationStatus.newBuilder().setState(ClusterOperationStatus.State.DONE)
                                .setInnerState(error == null ? "DONE" : "FAILED").setDetails(error == null ? "" : error.getMessage())
                                .setStateStartTime(Timestamps.fromMillis(System.currentTimeMillis())))
                        .build());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            finish(response, error);
        }

        synchronized void finish(Any response, com.google.rpc.Status error) {
            this.response = response;
            this.error = error;
            this.done = true;
        }

        synchronized Operation view() {
            Operation.Builder operation = Operation.newBuilder().setName(name).setMetadata(metadata).setDone(done);
            if (done && error != null) {
                operation.setError(error);
            } else if (done) {
                operation.setResponse(response);
            }
            return operation.build();
        }
    }

    private static com.google.rpc.Status rpcStatus(Code code, String message) {
        return com.google.rpc.Status.newBuilder().setCode(code.getNumber()).setMessage(message).build();
    }

    // ---------------------------------------------------------------- clusters and jobs

    private class DpCluster {
        final String project;
        final String region;
        final String name;
        final String uuid = UUID.randomUUID().toString();
        final List<ClusterStatus> history = new CopyOnWriteArrayList<>();
        volatile ClusterConfig config;
        volatile String state = "CREATING";
        volatile String detail = "";
        volatile long since = System.currentTimeMillis();
        volatile long lastActive = System.currentTimeMillis();

        DpCluster(String project, String region, Cluster request) {
            this.project = project;
            this.region = region;
            this.name = request.getClusterName();
            // without a config bucket, Dataproc makes one up
            this.config = request.getConfig().getConfigBucket().isEmpty()
                    ? request.getConfig().toBuilder().setConfigBucket("dataproc-staging-" + region + "-" + project).build() : request.getConfig();
        }

        synchronized void setState(String state, String detail) {
            history.add(status());
            this.state = state;
            this.detail = detail;
            this.since = System.currentTimeMillis();
        }

        ClusterStatus status() {
            ClusterStatus.State v1State;
            try {
                v1State = ClusterStatus.State.valueOf(state);
            } catch (IllegalArgumentException e) {
                v1State = ClusterStatus.State.UNKNOWN; // STOPPING, STOPPED, STARTING: not in v1
            }
            return ClusterStatus.newBuilder().setState(v1State).setDetail(detail).setStateStartTime(Timestamps.fromMillis(since)).build();
        }

        synchronized Cluster view() {
            return Cluster.newBuilder().setProjectId(project).setClusterName(name).setClusterUuid(uuid).setConfig(config)
                    .setStatus(status()).addAllStatusHistory(history).build();
        }

        /** The cluster in v1beta2's JSON form, which names every state. */
        String restJson() throws IOException {
            JsonObject cluster = JsonParser.parseString(JsonFormat.printer().print(view())).getAsJsonObject();
            cluster.getAsJsonObject("status").addProperty("state", state);
            return cluster.toString();
        }

        Op operation(String type, String description) {
            return new Op(project, region, ClusterOperationMetadata.newBuilder().setClusterName(name).setClusterUuid(uuid)
                    .setOperationType(type).setDescription(description)
                    .setStatus(ClusterOperationStatus.newBuilder().setState(ClusterOperationStatus.State.PENDING)
                            .setStateStartTime(Timestamps.fromMillis(System.currentTimeMillis())))
                    .build());
        }

        /** CREATING ends RUNNING when every initialization action and the autoscaling policy exist, else ERROR. */
        void boot(Op op) {
            String failure = null;
            for (NodeInitializationAction action : config.getInitializationActionsList()) {
                File script = localFile(action.getExecutableFile());
                if (script == null || !script.isFile()) {
                    failure = "Initialization action failed. Failed action '" + action.getExecutableFile() + "', see output in: gs://"
                            + config.getConfigBucket() + "/google-cloud-dataproc-metainfo/" + uuid + "/" + name
                            + "-m/dataproc-initialization-script-0_output";
                    break;
                }
            }
            String policy = config.getAutoscalingConfig().getPolicyUri();
            if (failure == null && !policy.isEmpty() && !policies.containsKey(policyKey(policy))) {
                failure = "Autoscaling policy not found: " + policy;
            }
            synchronized (this) {
                if (!state.equals("CREATING")) {
                    return;
                }
                setState(failure == null ? "RUNNING" : "ERROR", failure == null ? "" : failure);
                lastActive = System.currentTimeMillis();
            }
            op.done(this, failure == null ? Any.pack(view()) : null, failure == null ? null : rpcStatus(Code.FAILED_PRECONDITION, failure));
        }

        /** DELETING, then gone: jobs still running end. */
        Op delete() {
            synchronized (this) {
                if (state.equals("DELETING")) {
                    throw error(Status.FAILED_PRECONDITION, "Cluster " + name + " is already being deleted");
                }
                setState("DELETING", "");
            }
            Op op = operation("DELETE", "Delete cluster");
            timer.schedule(() -> {
                jobs.values().stream().filter(job -> job.cluster == this).forEach(job -> job.clusterGone("Job was terminated: cluster " + name + " was deleted"));
                clusters.remove(clusterKey(project, region, name));
                op.done(this, Any.pack(Empty.getDefaultInstance()), null);
            }, PHASE_MILLIS, TimeUnit.MILLISECONDS);
            return op;
        }

        /** RUNNING, STOPPING (jobs still running end), STOPPED. */
        Op stop() {
            return pass("RUNNING", "STOPPING", "STOPPED", "STOP", () -> jobs.values().stream().filter(job -> job.cluster == this)
                    .forEach(job -> job.clusterGone("Job was terminated: cluster " + name + " was stopped")));
        }

        /** STOPPED, STARTING, RUNNING. */
        Op start() {
            return pass("STOPPED", "STARTING", "RUNNING", "START", () -> lastActive = System.currentTimeMillis());
        }

        private Op pass(String from, String passing, String to, String type, Runnable onArrival) {
            synchronized (this) {
                if (!state.equals(from)) {
                    throw error(Status.FAILED_PRECONDITION, "Cluster " + name + " is in state " + state + ", not " + from);
                }
                setState(passing, "");
            }
            Op op = operation(type, type.charAt(0) + type.substring(1).toLowerCase() + " cluster");
            timer.schedule(() -> {
                onArrival.run();
                setState(to, "");
                op.done(this, Any.pack(view()), null);
            }, PHASE_MILLIS, TimeUnit.MILLISECONDS);
            return op;
        }
    }

    private class DpJob {
        final DpCluster cluster;
        final String id;
        final String uuid = UUID.randomUUID().toString();
        final Job request;
        final List<JobStatus> history = new CopyOnWriteArrayList<>();
        final Op operation;
        final String driverOutput;
        volatile JobStatus status;
        volatile boolean cancelRequested;
        volatile Process process;

        DpJob(DpCluster cluster, String id, Job request) {
            this.cluster = cluster;
            this.id = id;
            this.request = request;
            this.driverOutput = "gs://" + cluster.config.getConfigBucket() + "/google-cloud-dataproc-metainfo/" + cluster.uuid + "/jobs/" + id + "/driveroutput";
            this.status = jobStatus(JobStatus.State.PENDING, JobStatus.Substate.SUBMITTED, "");
            this.operation = new Op(cluster.project, cluster.region, metadata());
        }

        private JobStatus jobStatus(JobStatus.State state, JobStatus.Substate substate, String details) {
            return JobStatus.newBuilder().setState(state).setSubstate(substate).setDetails(details)
                    .setStateStartTime(Timestamps.fromMillis(System.currentTimeMillis())).build();
        }

        private JobMetadata metadata() {
            return JobMetadata.newBuilder().setJobId(id).setStatus(status).setOperationType("JOB")
                    .setStartTime(history.isEmpty() ? status.getStateStartTime() : history.get(0).getStateStartTime()).build();
        }

        boolean isTerminal() {
            JobStatus.State state = status.getState();
            return state == JobStatus.State.DONE || state == JobStatus.State.ERROR || state == JobStatus.State.CANCELLED;
        }

        synchronized void setState(JobStatus.State state, String details) {
            if (isTerminal()) {
                return;
            }
            history.add(status);
            status = jobStatus(state, JobStatus.Substate.UNSPECIFIED, details);
            operation.metadata = Any.pack(metadata());
            if (isTerminal()) {
                cluster.lastActive = System.currentTimeMillis();
                operation.finish(state == JobStatus.State.DONE ? Any.pack(view()) : null, state == JobStatus.State.DONE ? null
                        : rpcStatus(state == JobStatus.State.CANCELLED ? Code.CANCELLED : Code.UNKNOWN, details));
            }
        }

        synchronized Job view() {
            return request.toBuilder()
                    .setReference(JobReference.newBuilder().setProjectId(cluster.project).setJobId(id))
                    .setPlacement(JobPlacement.newBuilder().setClusterName(cluster.name).setClusterUuid(cluster.uuid))
                    .setStatus(status).clearStatusHistory().addAllStatusHistory(history)
                    .setDriverOutputResourceUri(driverOutput)
                    .setDriverControlFilesUri("gs://" + cluster.config.getConfigBucket() + "/google-cloud-dataproc-metainfo/" + cluster.uuid + "/jobs/" + id + "/")
                    .setJobUuid(uuid).setDone(isTerminal())
                    .build();
        }

        /** CANCEL_PENDING, then (its driver stopped) CANCEL_STARTED and CANCELLED. */
        Job cancel() {
            synchronized (this) {
                if (isTerminal() || cancelRequested) {
                    throw error(Status.FAILED_PRECONDITION, "Cannot cancel jobId '" + id + "' in project '" + cluster.project
                            + "'; current state is '" + status.getState() + "'");
                }
                cancelRequested = true;
                setState(JobStatus.State.CANCEL_PENDING, "");
                if (process != null) {
                    setState(JobStatus.State.CANCEL_STARTED, "");
                    process.destroyForcibly();
                }
            }
            return view();
        }

        /** Its cluster was deleted or stopped under it. */
        void clusterGone(String details) {
            synchronized (this) {
                if (process != null) {
                    process.destroyForcibly();
                }
                setState(cancelRequested ? JobStatus.State.CANCELLED : JobStatus.State.ERROR, cancelRequested ? "" : details);
            }
        }

        void run() {
            try {
                // PENDING until the cluster runs
                while (!cluster.state.equals("RUNNING")) {
                    if (cancelRequested || isTerminal()) {
                        setState(JobStatus.State.CANCELLED, "");
                        return;
                    }
                    if (!Arrays.asList("CREATING", "UPDATING").contains(cluster.state)) {
                        setState(JobStatus.State.ERROR, "Cluster " + cluster.name + " is in state " + cluster.state + " and cannot run jobs: "
                                + cluster.detail);
                        return;
                    }
                    Thread.sleep(100);
                }
                SparkJob spark = request.getSparkJob();
                List<String> classpath = new ArrayList<>();
                // Only the main jar and jar_file_uris are fetched. file_uris and
                // archive_file_uris, which Dataproc places in the working directories, are
                // ignored, and so are logging_config and max_failures_per_hour.
                List<String> jars = new ArrayList<>(spark.getJarFileUrisList());
                if (!spark.getMainJarFileUri().isEmpty()) {
                    jars.add(0, spark.getMainJarFileUri());
                }
                for (String jar : jars) {
                    File file = localFile(jar);
                    if (file == null || !file.isFile()) {
                        setState(JobStatus.State.ERROR, "File not found: " + jar);
                        return;
                    }
                    classpath.add(file.getAbsolutePath());
                }
                setState(JobStatus.State.SETUP_DONE, "");
                File dir = new File(workRoot, cluster.name + "/jobs/" + id);
                dir.mkdirs();
                File output = new File(dir, "driveroutput");
                ProcessBuilder builder = new ProcessBuilder(command(spark, classpath)).directory(dir).redirectErrorStream(true).redirectOutput(output);
                synchronized (this) {
                    if (isTerminal() || cancelRequested) {
                        setState(JobStatus.State.CANCELLED, "");
                        return;
                    }
                    process = builder.start();
                    setState(JobStatus.State.RUNNING, "");
                }
                int exit = process.waitFor();
                // Dataproc streams driver output into numbered chunks while the job runs. This
                // stub writes the whole output once, after the driver exits, into the single
                // .000000000 file, so the file does not exist while the job is RUNNING.
                File stored = localFile(driverOutput + ".000000000");
                stored.getParentFile().mkdirs();
                Files.copy(output.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
                synchronized (this) {
                    if (cancelRequested) {
                        setState(JobStatus.State.CANCELLED, "");
                    } else if (exit == 0) {
                        setState(JobStatus.State.DONE, "");
                    } else {
                        setState(JobStatus.State.ERROR, "Job failed with message [" + failure(output, exit) + "]. Additional details can be found at:\n"
                                + driverOutput + ".000000000");
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                setState(JobStatus.State.ERROR, "Job could not be started: " + e.getMessage());
            }
        }

        /** java [module options] -D[cluster's spark: properties, job's properties] -cp [job's jars, cluster's classpath] main args. */
        private List<String> command(SparkJob spark, List<String> classpath) throws IOException {
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put("spark.master", "local[*]"); // the cluster's nodes have no YARN: Spark runs in the driver's JVM
            cluster.config.getSoftwareConfig().getPropertiesMap().forEach((key, value) -> {
                if (key.startsWith("spark:")) {
                    properties.put(key.substring("spark:".length()), value);
                }
            });
            properties.putAll(spark.getPropertiesMap());
            String mainClass = spark.getMainClass();
            if (mainClass.isEmpty()) {
                try (JarFile jar = new JarFile(classpath.get(0))) {
                    mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
                }
            }
            classpath.add(clusterClasspath);
            List<String> command = new ArrayList<>();
            command.add(JAVA);
            command.addAll(JAVA_MODULE_OPTIONS);
            properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
            command.add("-cp");
            command.add(String.join(File.pathSeparator, classpath));
            command.add(mainClass);
            command.addAll(spark.getArgsList());
            return command;
        }

        /** The driver's uncaught exception (or the JVM's error), else its last line. */
        private String failure(File output, int exit) throws IOException {
            String last = "exit code " + exit;
            for (String line : Files.readAllLines(output.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith("Exception in thread \"main\" ")) {
                    return line.substring("Exception in thread \"main\" ".length());
                }
                if (line.startsWith("Error: ")) {
                    return line.substring("Error: ".length());
                }
                if (!line.trim().isEmpty()) {
                    last = line.trim();
                }
            }
            return last;
        }
    }
}
