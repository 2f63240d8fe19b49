/*
 * Loads an INI file into an in-memory ini4j model at construction, then answers reads and edits
 * from that model. Each request-level add, update or delete calls its JsonObject or path
 * counterpart and then write(). It turns success or any thrown exception into a Result or Error
 * inside a Response, so those methods never throw. Keys are split by CoreUtil.trimKeys into one
 * segment (a section) or two (a section, then an option). Every other path length is rejected.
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

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IniParser implements Parser {

    /**
     * Parsed file contents. Edits change only this model until write() saves it to disk.
     */
    private Ini iniFile;
    private String sourceFilePath;
    private static final Logger logger = LoggerFactory.getLogger(IniParser.class);

    public IniParser(String sourceFilePath) throws Exception {
        logger.info("Initialising INI file: {}", sourceFilePath);
        this.sourceFilePath = sourceFilePath;
        this.iniFile = new Ini();
        // Try-with-resources closes the reader. A missing or unreadable file makes the constructor
        // throw.
        try (FileReader reader = new FileReader(sourceFilePath)) {
            this.iniFile.load(reader);
        }
    }

    @Override
    public void write() throws Exception {
        logger.info("Writing INI file: {}", this.sourceFilePath);
        // FileOutputStream truncates the file first, so the whole model replaces its previous
        // contents.
        try (OutputStream os = new FileOutputStream(this.sourceFilePath)) {
            this.iniFile.store(os);
            os.flush();
        }
    }

    @Override
    public Response get(GetConfigRequest getConfigRequest) {
        String path = getConfigRequest.getKey();
        return get(path);
    }

    @Override
    public Response update(UpdateConfigRequest updateConfigRequest) {
        JsonObject json = updateConfigRequest.toJsonObject();
        Response response = new Response();

        try {
            Result result = new Result();
            // The edit runs before write(), so a rejected key throws before the file is opened.
            // The exception message, such as "Invalid Key", becomes the Error text.
            update(json);
            write();
            // The result is filled and added only after both the edit and the write have
            // succeeded.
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
            // Delete takes the raw key path string rather than a JsonObject.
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
    public void update(JsonObject json) throws Exception {
        // The JsonObject from the request carries the target path under "key" and the new value
        // under "upd_value".
        ArrayList<String> keyPath = CoreUtil.trimKeys(json.getString("key"));
        logger.info("Updating INI file key: {}", keyPath);
        // Only existing two-segment keys can be updated, for example ["db","host"] when section db
        // has option host. Updating a whole section, or a missing option, is rejected.
        if (keyPath.size() == 2 && this.iniFile.containsKey(keyPath.get(0)) && this.iniFile.get(keyPath.get(0)).containsKey(keyPath.get(1))) {
            Profile.Section section = iniFile.get(keyPath.get(0));
            // The three-argument Map.replace changes the value only if it still equals the value
            // just read, which it does here, so this acts as a plain overwrite.
            section.replace(keyPath.get(1), section.get(keyPath.get(1)), json.getString("upd_value"));
        } else
            throw new Exception("Invalid Key");
    }

    @Override
    public void delete(String path) throws Exception {
        ArrayList<String> keyPath = CoreUtil.trimKeys(path);
        logger.info("Deleting INI file key: {}", keyPath);
        int addressLength = keyPath.size();
        // A two-segment path removes one option, and a one-segment path removes an entire section
        // with all its options.
        if (addressLength == 2) {
            if (this.iniFile.containsKey(keyPath.get(0))
                    && this.iniFile.get(keyPath.get(0)).containsKey(keyPath.get(1))) {
                this.iniFile.get(keyPath.get(0)).remove(keyPath.get(1));
                // Removing the last option also drops the now-empty section. Deleting
                // ["db","host"] from a section holding only host therefore removes [db] itself.
                if (this.iniFile.get(keyPath.get(0)).isEmpty())
                    this.iniFile.remove(keyPath.get(0));
            } else
                throw new Exception("Invalid Key");
        } else if (addressLength == 1 && this.iniFile.containsKey(keyPath.get(0)))
            this.iniFile.remove(keyPath.get(0));
        else
            throw new Exception("Given key is invalid for Delete Operation");
    }

    @Override
    public void add(JsonObject jsonObject) throws Exception {
        String path = jsonObject.getString("key");
        logger.info("Adding INI file key: {}", path);
        ArrayList<String> keyPath = CoreUtil.trimKeys(path);
        int keyPathLength = keyPath.size();
        // The add goes ahead only if CoreUtil accepts the request object for this path length.
        // Otherwise the generic invalid-key exception is thrown.
        if (CoreUtil.checkAddObjectValidity(jsonObject, keyPathLength)) {
            Profile.Section section;
            // An existing section is reused, so an add merges into it rather than replacing it.
            if (this.iniFile.containsKey(keyPath.get(0)))
                section = this.iniFile.get(keyPath.get(0));
            else
                section = this.iniFile.add(keyPath.get(0));

            // With one segment, "value" must be a JSON object whose fields become options. With
            // two, "value" is a single string stored under the option name. In both cases put
            // overwrites any option with the same name.
            if (keyPathLength == 1)
                for (String entry : jsonObject.getJsonObject("value").fieldNames())
                    section.put(entry, jsonObject.getJsonObject("value").getString(entry));
            else if (keyPathLength == 2)
                section.put(keyPath.get(1), jsonObject.getString("value"));
        } else throw new Exception("Specified key is invalid for add operation");
    }

    @Override
    public Response get(String path) {
        Response response = new Response();
        ArrayList<String> keyPath = CoreUtil.trimKeys(path);
        logger.info("Fetching INI file key: {}", keyPath);
        // A one-segment path returns every option of the section as a JsonObject of name to value.
        if (keyPath.size() == 1 && this.iniFile.containsKey(keyPath.get(0))) {
            Profile.Section section = this.iniFile.get(keyPath.get(0));
            JsonObject entries = new JsonObject();
            if (section != null) {
                // Each option is copied into the JsonObject, so the Result holds a snapshot rather
                // than the live section.
                section.forEach(entries::put);
            }
            Result result = new Result();
            result.setKey(path)
                    .setValue(entries)
                    .setRequest(RequestType.GET);
            response.addResult(result);
        } else if (keyPath.size() == 2 && this.iniFile.containsKey(keyPath.get(0))
                && this.iniFile.get(keyPath.get(0)).containsKey(keyPath.get(1))) {
            // A two-segment path returns just the option's string value.
            Result result = new Result();
            result.setKey(path)
                    .setValue(this.iniFile.get(keyPath.get(0)).get(keyPath.get(1)))
                    .setRequest(RequestType.GET);
            response.addResult(result);
        } else {
            // Any other path length, or a missing section or option, produces an Error in the
            // Response instead of an exception.
            Error error = new Error();
            error.setKey(path)
                    .setError("Specified key not found.")
                    .setRequest(RequestType.GET);
            response.addError(error);
        }
        return response;
    }

    @Override
    public boolean containsKey(String contentPath) {
        ArrayList<String> key = CoreUtil.trimKeys(contentPath);
        int keyLength = key.size();
        // Accepts the same path shapes as get: an existing section, or an existing option within
        // an existing section.
        return (keyLength == 2 && this.iniFile.containsKey(key.get(0)) && this.iniFile.get(key.get(0)).containsKey(key.get(1)))
                || (keyLength == 1 && this.iniFile.containsKey(key.get(0)));
    }
}
