/*
 * Loads a JSON file into one in-memory JsonObject when constructed, then answers get, add, update,
 * delete and containsKey for key paths split by CoreUtil.trimKeys. Each request-level method
 * applies its change through the matching JsonObject- or String-level overload, then calls write()
 * to rewrite the whole file, and wraps the outcome in a Response carrying either a Result or an
 * Error. Walking nested keys is left to CoreUtil helpers, each given the key path, the constant 1
 * and the root object. The jsonFile field is the state that all of these methods share.
 */
package io.milerix.platform.config.core.parser.impl;

import io.milerix.platform.config.common.model.Error;
import io.milerix.platform.config.common.model.RequestType;
import io.milerix.platform.config.common.model.Result;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.config.common.model.response.Response;
import io.milerix.platform.config.core.parser.api.Parser;
import io.milerix.platform.config.core.util.CoreUtil;
import io.vertx.core.json.JsonObject;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the whole file as one JSON object. The file's root must be a JSON object, or the
 * constructor throws.
 */
public class JSONParser implements Parser {

    /**
     * This is the only copy of the configuration. Add, update and delete change it before write()
     * runs, and get and containsKey read it, so the file on disk matches it only after a write()
     * succeeds.
     */
    private JsonObject jsonFile;
    private String sourceFilePath;
    private static final Logger logger = LoggerFactory.getLogger(JSONParser.class);

    public JSONParser(String filepath) throws Exception {
        // The path is stored before the file is read, so the log line and every later write() use
        // the same path.
        this.sourceFilePath = filepath;
        logger.info("Initialising JSON file: {}", this.sourceFilePath);
        // The bytes are decoded with the platform default charset.
        this.jsonFile = new JsonObject(new String(Files.readAllBytes(Paths.get(this.sourceFilePath))));
    }

    @Override
    public void write() throws Exception {
        logger.info("Writing JSON file: {}", this.sourceFilePath);
        // Rewrites the whole file from memory with pretty-printing, so the file's original
        // whitespace is replaced.
        String content = jsonFile.encodePrettily();
        // FileWriter truncates the existing file before writing and encodes with the platform
        // default charset, the same charset the constructor decodes with.
        try (FileWriter writer = new FileWriter(this.sourceFilePath)) {
            writer.write(content);
        }
    }

    /**
     * Follows the same apply-then-write order as the other request methods. A failed write leaves
     * the in-memory change in place for the next write.
     */
    @Override
    public Response update(UpdateConfigRequest updateConfigRequest) {
        JsonObject json = updateConfigRequest.toJsonObject();
        Response response = new Response();

        try {
            Result result = new Result();
            // If update(json) throws, write() is skipped, the file stays as it was, and the catch
            // block records the exception message as the Error text.
            update(json);
            write();
            // The Result carries the raw request key, not the trimmed path.
            result.setKey(updateConfigRequest.getKey())
                    .setRequest(RequestType.UPDATE);
            response.addResult(result);
        } catch (Exception e) {
            Error error = new Error();
            error.setError(e.getMessage())
                    .setKey(updateConfigRequest.getKey())
                    .setRequest(RequestType.UPDATE);
            response.addError(error);
        }

        return response;
    }

    @Override
    public Response delete(DeleteConfigRequest deleteConfigRequest) {
        Response response = new Response();

        try {
            Result result = new Result();
            // If the key cannot be deleted, the exception skips write(), and no Result is added to
            // the response.
            delete(deleteConfigRequest.getKey());
            write();
            result.setKey(deleteConfigRequest.getKey())
                    .setRequest(RequestType.DELETE);
            response.addResult(result);
        } catch (Exception e) {
            Error error = new Error();
            error.setError(e.getMessage())
                    .setKey(deleteConfigRequest.getKey())
                    .setRequest(RequestType.DELETE);
            response.addError(error);
        }

        return response;
    }

    @Override
    public Response add(AddConfigRequest addConfigRequest) {
        Response response = new Response();

        try {
            Result result = new Result();
            // The same order applies here: the in-memory add must succeed before the file is
            // rewritten.
            add(addConfigRequest.toJsonObject());
            write();
            result.setKey(addConfigRequest.getKey())
                    .setRequest(RequestType.ADDITION);
            response.addResult(result);
        } catch (Exception e) {
            Error error = new Error();
            error.setError(e.getMessage())
                    .setKey(addConfigRequest.getKey())
                    .setRequest(RequestType.ADDITION);
            response.addError(error);
        }

        return response;
    }

    @Override
    public Response get(GetConfigRequest getConfigRequest) {
        return get(getConfigRequest.getKey());
    }

    @Override
    public void update(JsonObject json) throws Exception {
        String key = json.getString("key");
        // The path is copied into a new list before it goes to CoreUtil, whereas delete, get and
        // containsKey pass the trimKeys list directly.
        ArrayList<String> keyPath = new ArrayList<>(CoreUtil.trimKeys(key));
        logger.info("Updating JSON file key: {}", keyPath);
        // Unlike the INI parser, "upd_value" may be any JSON value, not only a string. Exceptions
        // from CoreUtil propagate to the caller, which turns them into an error Response.
        CoreUtil.updateJsonValue(keyPath, json.getValue("upd_value"), 1, jsonFile);
    }

    @Override
    public void delete(String path) throws Exception {
        ArrayList<String> keyPath = CoreUtil.trimKeys(path);
        logger.info("Deleting JSON file key: {}", keyPath);
        CoreUtil.deleteJsonKey(keyPath, 1, this.jsonFile);
    }

    @Override
    public void add(JsonObject jsonObject) throws Exception {
        String key = jsonObject.getString("key");
        ArrayList<String> keyPath = new ArrayList<>(CoreUtil.trimKeys(key));
        logger.info("Adding JSON file key: {}", keyPath);
        // "value" is read with getValue, so an object, an array, a number or a string can be added
        // under the key path.
        CoreUtil.addJsonKey(keyPath, jsonObject.getValue("value"), 1, this.jsonFile);
    }

    /**
     * Every lookup failure becomes the generic "Invalid Key" error, and the underlying cause is
     * only logged.
     */
    @Override
    public Response get(String path) {
        Response response = new Response();
        ArrayList<String> keyPath = CoreUtil.trimKeys(path);
        logger.info("Fetching JSON file key: {}", keyPath);
        try {
            Result result = new Result();
            // setValue is reached only if getValue returns, so a failed lookup leaves just the
            // Error in the response.
            Object object = CoreUtil.getJsonValue(keyPath, 1, this.jsonFile);
            result.setKey(path)
                    .setValue(object)
                    .setRequest(RequestType.GET);
            response.addResult(result);
        } catch (Exception ex) {
            // The full exception and stack trace go to the log, because the caller only sees the
            // generic message.
            logger.error("JSON GET ERROR", ex);
            Error error = new Error();
            error.setKey(path)
                    .setError("Invalid Key")
                    .setRequest(RequestType.GET);
            response.addError(error);
        }
        return response;
    }

    @Override
    public boolean containsKey(String contentPath) {
        ArrayList<String> key = CoreUtil.trimKeys(contentPath);
        // Unlike get, this returns a plain boolean and builds no Response.
        return CoreUtil.findKeyJson(key, 1, jsonFile);
    }

}
