package io.milerix.platform.stubs.mongodb;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a MongoDB server, which is not served here: an in-memory mongo-java-server that
 * also accepts a PLAIN login (authMechanism=PLAIN in metadb_connection_options) with the user and
 * password it was given, and loads seed documents: each file &lt;collection&gt;.json of the seed
 * folder holds a JSON array of extended-JSON documents. It also runs mapReduce with JavaScript
 * functions (see MapReduce) and the $week aggregation operator, which mongo-java-server lacks, and finds the
 * array element of a positional update after $elemMatch (see elemMatch).
 * <p>
 * Run: MongoStandIn [port (27017)] [seed folder] [database (iwmetadb)] [user] [password]
 */
public class MongoStandIn extends MemoryBackend {

    private final String user;
    private final String password;

    public MongoStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        if ("saslStart".equalsIgnoreCase(command)) {
            return login(query);
        }
        if ("mapReduce".equalsIgnoreCase(command)) {
            return mapReduce.run(resolveDatabase(database), query,
                    (write, document) -> super.handleCommand(channel, database, write, document));
        }
        if ("aggregate".equalsIgnoreCase(command) && query.containsKey("pipeline")) {
            query.put("pipeline", week(query.get("pipeline")));
        }
        if ("update".equalsIgnoreCase(command) && query.containsKey("updates")) {
            ((List<?>) query.get("updates")).forEach(update -> elemMatch((Document) ((Document) update).get("q")));
        }
        return super.handleCommand(channel, database, command, query);
    }

    private final MapReduce mapReduce = new MapReduce();

    /**
     * Rewrites each {$week: date} of an aggregation into operators mongo-java-server has: the week of
     * the year (0-53), weeks starting on Sunday, days before the year's first Sunday in week 0, i.e.
     * the integer floor((dayOfYear - daysSinceSunday + 6) / 7). mongo-java-server's $dayOfWeek counts
     * Monday 1 to Sunday 7, so daysSinceSunday is $dayOfWeek mod 7.
     */
    @SuppressWarnings("unchecked")
    static Object week(Object value) {
        if (value instanceof List) {
            ((List<Object>) value).replaceAll(MongoStandIn::week);
        } else if (value instanceof Document) {
            Document document = (Document) value;
            if (document.size() == 1 && document.containsKey("$week")) {
                Object date = week(document.get("$week"));
                Document daysSinceSunday = new Document("$mod", Arrays.asList(new Document("$dayOfWeek", date), 7));
                return new Document("$toInt", new Document("$floor", new Document("$divide", Arrays.asList(
                        new Document("$add", Arrays.asList(
                                new Document("$subtract", Arrays.asList(new Document("$dayOfYear", date), daysSinceSunday)),
                                6)),
                        7))));
            }
            document.replaceAll((key, inner) -> week(inner));
        }
        return value;
    }

    /**
     * mongo-java-server finds the array element that a positional update ("field.$") names only while the element
     * equals the query's {field: {$elemMatch: {...}}} of plain fields; with {$type: "object"} added (the element is a
     * document, as MongoDB's $elemMatch of fields asks) it finds it whatever other fields the element holds.
     */
    static void elemMatch(Document query) {
        query.values().forEach(condition -> {
            Object match = condition instanceof Document ? ((Document) condition).get("$elemMatch") : null;
            if (match instanceof Document && ((Document) match).keySet().stream().noneMatch(key -> key.startsWith("$"))) {
                ((Document) match).put("$type", "object");
            }
        });
    }

    private Document login(Document query) {
        if (!"PLAIN".equals(query.get("mechanism"))) {
            throw new de.bwaldvogel.mongo.exception.MongoServerError(334, "MechanismUnavailable",
                    "Unsupported mechanism " + query.get("mechanism") + ": use authMechanism=PLAIN");
        }
        // PLAIN payload: [authzid] NUL authcid NUL passwd
        String[] parts = new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8).split("\u0000", -1);
        if (parts.length != 3 || (user != null && !(user.equals(parts[1]) && password.equals(parts[2])))) {
            throw new de.bwaldvogel.mongo.exception.MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
        }
        return new Document("conversationId", 1).append("done", true).append("payload", new BinData(new byte[0])).append("ok", 1.0);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 takes a free port) and loads the seed folder, if given, into the database.
     */
    public static MongoServer start(int port, File seedFolder, String database, String user, String password) throws IOException {
        MongoServer server = new MongoServer(new MongoStandIn(user, password));
        server.bind("127.0.0.1", port);
        if (seedFolder != null) {
            seed(server.getLocalAddress().getPort(), seedFolder, database);
        }
        return server;
    }

    private static MongoServer shared;

    /**
     * One in-process server for a test JVM, on a free port, with any login; the metadbip system
     * property (which overrides conf.properties) points the platform's MetaDB clients at it.
     */
    public static synchronized MongoServer shared() throws IOException {
        if (shared == null) {
            shared = start(0, null, null, null, "");
            System.setProperty("metadbip", "127.0.0.1:" + shared.getLocalAddress().getPort());
        }
        return shared;
    }

    /**
     * Inserts every &lt;collection&gt;.json of the folder into the database, which is emptied first.
     */
    public static void seed(int port, File seedFolder, String database) throws IOException {
        File[] files = seedFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IOException("No seed folder " + seedFolder);
        }
        Arrays.sort(files);
        try (MongoClient client = new MongoClient(new MongoClientURI("mongodb://127.0.0.1:" + port))) {
            MongoDatabase db = client.getDatabase(database);
            db.drop();
            for (File file : files) {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                @SuppressWarnings("unchecked")
                List<org.bson.Document> documents = (List<org.bson.Document>) org.bson.Document.parse("{\"d\": " + json + "}").get("d");
                if (!documents.isEmpty()) {
                    db.getCollection(file.getName().substring(0, file.getName().length() - 5)).insertMany(documents);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        File seed = args.length > 1 ? new File(args[1]) : null;
        String database = args.length > 2 ? args[2] : "iwmetadb";
        MongoServer server = start(port, seed, database, args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : "");
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    }
}
