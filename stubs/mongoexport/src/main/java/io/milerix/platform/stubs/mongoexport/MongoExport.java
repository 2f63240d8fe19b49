package io.milerix.platform.stubs.mongoexport;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.bson.Document;

/**
 * Stand-in for the mongoexport tool, which is not served here: writes the documents of a collection
 * that match a query (shell syntax, e.g. {createdAt: {$lt: new Date(1600000000000)}}) to a file,
 * one extended-JSON document a line.
 * <p>
 * Arguments as the tool takes them: -u user -p password -d database -c collection -q query -o file
 * [--host host:port (localhost:27017)]. It logs in to the database with the PLAIN mechanism, as the MongoDB
 * stand-in takes it.
 */
public class MongoExport {

    public static void main(String[] args) throws IOException {
        String host = "localhost:27017", user = null, password = null, database = null, collection = null;
        String query = "{}", out = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "-u": user = args[i + 1]; break;
                case "-p": password = args[i + 1]; break;
                case "-d": database = args[i + 1]; break;
                case "-c": collection = args[i + 1]; break;
                case "-q": query = args[i + 1]; break;
                case "-o": out = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        String uri = "mongodb://" + encode(user) + ":" + encode(password) + "@" + host + "/?authSource=" + database + "&authMechanism=PLAIN";
        int count = 0;
        try (MongoClient client = new MongoClient(new MongoClientURI(uri));
             Writer writer = new FileWriter(out, StandardCharsets.UTF_8)) {
            for (Document document : client.getDatabase(database).getCollection(collection).find(Document.parse(query))) {
                writer.write(document.toJson());
                writer.write('\n');
                count++;
            }
        }
        System.err.println("exported " + count + " records");
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
