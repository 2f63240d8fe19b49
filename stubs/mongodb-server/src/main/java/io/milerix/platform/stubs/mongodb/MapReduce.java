/*
 * Runs mapReduce over the whole source collection, since the command's query, sort, limit, scope
 * and finalize are never read, unlike MongoDB, which applies them; a caller that filters or
 * finalizes gets every document mapped and the reduced values returned unchanged.
 */
package io.milerix.platform.stubs.mongodb;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoDatabase;
import de.bwaldvogel.mongo.bson.BsonJavaScript;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Stand-in for MongoDB's mapReduce command, which mongo-java-server lacks: the map and reduce
 * functions are JavaScript run by Nashorn, with MongoDB's shell helpers emit, ObjectId and
 * Array.sum, over every document of the collection; out is a collection name (replace) or
 * {replace|merge|reduce: name}. Numbers come back as doubles, as from MongoDB's JavaScript.
 */
class MapReduce {

    private static final String PRELUDE = String.join("\n",
            "function ObjectId(hex) { if (!(this instanceof ObjectId)) return new ObjectId(hex);",
            "  this.str = hex === undefined ? new Packages.de.bwaldvogel.mongo.bson.ObjectId().getHexData() : String(hex); }",
            "ObjectId.prototype.toString = function() { return 'ObjectId(\"' + this.str + '\")'; };",
            "ObjectId.prototype.valueOf = function() { return this.str; };",
            "Array.sum = function(values) { var total = 0; for (var i = 0; i < values.length; i++) total += values[i]; return total; };",
            "var __emits;",
            "function emit(key, value) { __emits.add(__toJava(key), __toJava(value)); }",
            "function __toJs(v) {",
            "  if (v === null || v === undefined) return v;",
            "  if (v instanceof java.util.Map) { var o = {}; for each (var k in v.keySet()) o[k] = __toJs(v.get(k)); return o; }",
            "  if (v instanceof java.util.List) { var a = []; for (var i = 0; i < v.size(); i++) a.push(__toJs(v.get(i))); return a; }",
            "  if (v instanceof Packages.de.bwaldvogel.mongo.bson.ObjectId) return new ObjectId(v.getHexData());",
            "  if (v instanceof java.time.Instant) return new Date(v.toEpochMilli());",
            "  if (v instanceof java.lang.Number) return v.doubleValue();",
            "  return v; }",
            "function __toJava(v) {",
            "  if (v === null || v === undefined) return null;",
            "  if (v instanceof ObjectId) return new Packages.de.bwaldvogel.mongo.bson.ObjectId(v.str);",
            "  if (v instanceof Date) return java.time.Instant.ofEpochMilli(v.getTime());",
            "  if (Array.isArray(v)) { var l = new java.util.ArrayList(); for (var i = 0; i < v.length; i++) l.add(__toJava(v[i])); return l; }",
            "  if (typeof v === 'object') { var d = new Packages.de.bwaldvogel.mongo.bson.Document(); for (var k in v) d.put(k, __toJava(v[k])); return d; }",
            "  return v; }",
            "function __map(f, doc, emits) { __emits = emits; f.call(__toJs(doc)); }",
            "function __reduce(f, key, values) { var a = []; for (var i = 0; i < values.size(); i++) a.push(__toJs(values.get(i))); return __toJava(f(__toJs(key), a)); }");

    /** Emitted values grouped by key, in emit order. */
    public static class Emits {
        final Map<Object, List<Object>> byKey = new LinkedHashMap<>();
        int count;

        public void add(Object key, Object value) {
            byKey.computeIfAbsent(numbers(key), k -> new ArrayList<>()).add(numbers(value));
            count++;
        }
    }

    private ScriptEngine engine;

    /**
     * Runs the command on database db. write(command, document) runs a write command on db, the
     * way a client would.
     */
    synchronized Document run(MongoDatabase db, Document command, BiFunction<String, Document, Document> write) {
        Object source = command.values().iterator().next();
        try {
            Invocable js = engine();
            Object map = function(command.get("map"));
            Object reduce = function(command.get("reduce"));

            List<Document> input = new ArrayList<>();
            MongoCollection<?> collection = db.resolveCollection(String.valueOf(source), false);
            if (collection != null) {
                collection.handleQuery(new Document()).forEach(input::add);
            }

            Emits emits = new Emits();
            for (Document document : input) {
                js.invokeFunction("__map", map, document, emits);
            }
            Map<Object, Object> results = new LinkedHashMap<>();
            int reduces = 0;
            for (Map.Entry<Object, List<Object>> entry : emits.byKey.entrySet()) {
                List<Object> values = entry.getValue();
                if (values.size() == 1) {
                    results.put(entry.getKey(), values.get(0));
                } else {
                    results.put(entry.getKey(), numbers(js.invokeFunction("__reduce", reduce, entry.getKey(), values)));
                    reduces++;
                }
            }

            Object out = command.get("out");
            String target = outCollection(out);
            String mode = out instanceof Document ? ((Document) out).keySet().iterator().next() : "replace";
            MongoCollection<?> existing = db.resolveCollection(target, false);
            if ("replace".equals(mode) && existing != null) {
                write.apply("delete", new Document("delete", target).append("deletes",
                        Collections.singletonList(new Document("q", new Document()).append("limit", 0))));
            } else if ("reduce".equals(mode) && existing != null) {
                for (Document old : existing.handleQuery(new Document("_id", new Document("$in", new ArrayList<>(results.keySet()))))) {
                    Object key = old.get("_id");
                    results.put(key, numbers(js.invokeFunction("__reduce", reduce, key, List.of(old.get("value"), results.get(key)))));
                    reduces++;
                }
            }
            for (Map.Entry<Object, Object> e : results.entrySet()) {
                write.apply("update", new Document("update", target).append("updates", Collections.singletonList(
                        new Document("q", new Document("_id", e.getKey()))
                                .append("u", new Document("_id", e.getKey()).append("value", e.getValue()))
                                .append("upsert", true))));
            }
            return new Document("result", target)
                    .append("counts", new Document("input", input.size()).append("emit", emits.count)
                            .append("reduce", reduces).append("output", results.size()))
                    .append("ok", 1.0);
        } catch (ScriptException | NoSuchMethodException | RuntimeException e) {
            throw new MongoServerError(139, "JSInterpreterFailure", "mapReduce on " + source + " failed: " + e.getMessage());
        }
    }

    private static String outCollection(Object out) {
        if (out instanceof String) {
            return (String) out;
        }
        // An {inline: 1} out has no string name, so it ends in error 13606 here, while MongoDB
        // returns the results inline in the reply.
        if (out instanceof Document && !((Document) out).isEmpty()) {
            Object name = ((Document) out).values().iterator().next();
            if (name instanceof String) {
                return (String) name;
            }
        }
        throw new MongoServerError(13606, "'out' has to be a string or an object");
    }

    private Invocable engine() throws ScriptException {
        if (engine == null) {
            engine = new NashornScriptEngineFactory().getScriptEngine();
            engine.eval(PRELUDE);
        }
        return (Invocable) engine;
    }

    /** The function value of a map or reduce source ("function (...) {...};"). */
    private Object function(Object code) throws ScriptException {
        String text = code instanceof BsonJavaScript ? ((BsonJavaScript) code).getCode() : String.valueOf(code);
        text = text.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        return engine.eval("(" + text + ")");
    }

    /** JavaScript numbers are doubles: whole values come back from the engine as Integer or Long. */
    @SuppressWarnings("unchecked")
    private static Object numbers(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Document) {
            ((Document) value).replaceAll((k, v) -> numbers(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(MapReduce::numbers);
        }
        return value;
    }
}
