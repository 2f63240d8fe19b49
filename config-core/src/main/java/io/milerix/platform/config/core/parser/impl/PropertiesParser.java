/*
 * Serves config requests against one .properties or .conf file loaded into an Apache Commons
 * PropertiesConfiguration held in memory. Each add, update and delete request calls the matching
 * JsonObject or String operation to change the in-memory configuration. It then calls write() to
 * save the whole file and turns any exception into an Error in the Response. The layout keeps
 * comments attached to keys, and delete moves a removed key's comment so it stays in the file. For
 * files named in Constants.PROPERTIES_WITHOUT_SPACES, write rewrites the saved file once more to
 * drop the spaces around the key separator.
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
import io.milerix.platform.config.common.util.Constants;
import io.milerix.platform.config.core.parser.api.Parser;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesParser implements Parser {
    private PropertiesConfiguration propertiesFile;
    /**
     * Layout of the loaded file, holding per-key comments and the footer; delete edits it and
     * write sets it on the configuration before saving.
     */
    private PropertiesConfigurationLayout layout;
    private String sourceFilePath;
    /**
     * Same file as sourceFilePath, used for the raw read and rewrite after save.
     */
    private Path path;

    private static final Logger logger = LoggerFactory.getLogger(PropertiesParser.class);

    public PropertiesParser(String sourceFilePath) throws Exception {
        logger.info("Initialising Properties/Conf file: {}", sourceFilePath);
        this.sourceFilePath = sourceFilePath;
        // The file is loaded here; later changes stay in memory until write.
        this.propertiesFile = new PropertiesConfiguration(this.sourceFilePath);
        this.layout = propertiesFile.getLayout();
        this.path= Paths.get(sourceFilePath);
    }


    @Override
    public void write() throws Exception {
        logger.info("Writing Properties/Conf file: {}", sourceFilePath);
        this.propertiesFile.setLayout(layout);
        // save writes the whole in-memory configuration, not only the changed key, back to the
        // loaded file.
        this.propertiesFile.save();
        /*
        Remove the spaces around " = " in files listed in the PROPERTIES_WITHOUT_SPACES set.
         */
        if(Constants.PROPERTIES_WITHOUT_SPACES.contains(sourceFilePath)) {
            logger.info("conf.properties : removing spaces");
            String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            // Only the first " = " on each line, the key separator, is replaced. The file has
            // already been saved at this point, so it is written twice.
            content = content.replaceAll("(?m)^([^=\\r\\n]*) = ", "$1=");
            // For example "a.b = x = y" becomes "a.b=x = y", because the captured prefix may not
            // contain '='; lines without " = " are left as they are.
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    public Response update(UpdateConfigRequest updateConfigRequest) {
        // update(JsonObject) reads key, upd_type and upd_value from this object.
        JsonObject json = updateConfigRequest.toJsonObject();
        Response response = new Response();
        try {
            Result result = new Result();
            update(json);
            // The file is saved only after the in-memory change succeeded; if write throws, the
            // change stays in memory and the request reports an Error.
            write();
            result.setKey(updateConfigRequest.getKey()).setRequest(RequestType.UPDATE);
            response.addResult(result);
        } catch(Exception e) {
            Error error = new Error();
            error.setError(e.getMessage()).setKey(updateConfigRequest.getKey()).setRequest(RequestType.UPDATE);
            response.addError(error);
        }
        return response;
    }

    @Override
    public Response delete(DeleteConfigRequest deleteConfigRequest) {
        Response response = new Response();
        try {
            Result result = new Result();
            delete(deleteConfigRequest.getKey());
            write();
            result.setKey(deleteConfigRequest.getKey()).setRequest(RequestType.DELETE);
            response.addResult(result);
        } catch(Exception e) {
            Error error = new Error();
            error.setError(e.getMessage()).setKey(deleteConfigRequest.getKey()).setRequest(RequestType.DELETE);
            response.addError(error);
        }
        return response;
    }

    @Override
    public Response add(AddConfigRequest addConfigRequest) {
        Response response = new Response();
        try {
            Result result = new Result();
            // add(JsonObject) reads key and value from the converted request.
            add(addConfigRequest.toJsonObject());
            write();
            result.setKey(addConfigRequest.getKey()).setRequest(RequestType.ADDITION);
            response.addResult(result);
        } catch(Exception e) {
            Error error = new Error();
            error.setError(e.getMessage()).setKey(addConfigRequest.getKey()).setRequest(RequestType.ADDITION);
            response.addError(error);
        }
        return response;
    }

    @Override
    public Response get(GetConfigRequest getConfigRequest) {
        // Component and entities are ignored; only the key is looked up.
        return get(getConfigRequest.getKey());
    }

    @Override
    public Response get(String key) {
        Response response = new Response();
        logger.info("Fetching Properties/Conf file key: {}", key);
        if(containsKey(key)) {
            Result result = new Result();
            List<Object> list = propertiesFile.getList(key);
            // A key holding several values, such as a list stored by add, comes back as a
            // JsonArray; a single value is returned as getProperty gives it.
            if (list.size() > 1) {
                JsonArray jsonArray = new JsonArray();
                list.forEach(jsonArray::add);
                result.setKey(key).setValue(jsonArray).setRequest(RequestType.GET);
            } else {
                result.setKey(key).setValue(propertiesFile.getProperty(key))
                        .setRequest(RequestType.GET);
            }
            response.addResult(result);
        } else {
            Error error = new Error();
            error.setKey(key).setError("Invalid Key").setRequest(RequestType.GET);
            response.addError(error);
        }
        return response;
    }

    @Override
    public void update(JsonObject jsonObject) throws Exception {
        String key = jsonObject.getString("key");
        logger.info("Updating Properties/Conf file key: {}", key);
        // Appending needs an existing key and upd_type exactly "append"; upd_value is added to the
        // end of the current values, so a one-value key becomes a two-value list.
        if(containsKey(key) && jsonObject.containsKey("upd_type") && jsonObject.getString("upd_type").equals("append")) {
            List<Object> list = propertiesFile.getList(key);
            list.add(jsonObject.getValue("upd_value"));
            propertiesFile.setProperty(key, list);
        } else {
            // Any other case, including "append" on a missing key, needs the key to exist already.
            if(!containsKey(key))
                throw new Exception("Invalid Key");
            // A plain update stores upd_value as one string, replacing a list that held several
            // values.
            propertiesFile.setProperty(key, jsonObject.getString("upd_value"));
        }
    }

    @Override
    public void delete(String key) throws Exception {
        logger.info("Deleting Properties/Conf file key: {}", key);
        if(propertiesFile.containsKey(key)) {
            String comment = layout.getComment(key);
            // Empty when the key is the last one in the file.
            String nextKey = findNextKey(key);
            // Keep the deleted key's comment by moving it to the next key or the footer
            if (comment != null) {
                // With no key after it, the comment is placed before any existing footer comment
                // so the file keeps it.
                if (nextKey.equals("")) {
                    String footerComment = layout.getFooterComment();
                    footerComment = footerComment == null ? comment : comment + "\n" + footerComment;
                    layout.setFooterComment(footerComment);
                } else {
                    // The deleted key's comment goes above the next key's own comment, so it still
                    // sits at the same place in the file.
                    String nextComment = layout.getComment(nextKey);
                    nextComment = nextComment == null ? comment : comment + "\n" + nextComment;
                    layout.setComment(nextKey, nextComment);
                }
            }
            // Cleared only after the comment has been moved, because layout.getComment needs the
            // key to still be present.
            propertiesFile.clearProperty(key);
        } else {
            throw new Exception("Invalid Key");
        }
    }

    @Override
    public void add(JsonObject jsonObject) throws Exception{
        String key = jsonObject.getString("key");
        logger.info("Adding Properties/Conf file key: {}",key);
        Object value = jsonObject.getValue("value");
        // '=' and ':' separate key from value in properties syntax, so such a key could not be
        // read back as written.
        if(key.contains("=") || key.contains(":")){
            throw new Exception("Invalid Key");
        }else if(!containsKey(key)) {
            // A JsonArray is stored as a list, and get later returns it as a JsonArray if it has
            // more than one element; values other than strings and arrays, such as numbers or
            // booleans, are rejected.
            if(value instanceof JsonArray) {
                List valueList = ((JsonArray) value).getList();
                propertiesFile.setProperty(key, valueList);
            } else if (value instanceof String) {
                propertiesFile.setProperty(key, value);
            } else {
                throw new Exception("Invalid property value");
            }
        }else
            throw new Exception("Key already present in file");
    }

    @Override
    public boolean containsKey(String key) {
        // The key is checked as given, the same way getList, setProperty and clearProperty
        // receive it.
        return this.propertiesFile.containsKey(key);
    }

    /**
     * Returns the key that follows the given one in getKeys order, or an empty string when the
     * given key is last or absent; delete uses it to choose where a comment moves.
     */
    public String findNextKey(String key) {
        Iterator<String> keys = this.propertiesFile.getKeys();
        String nextKey = "";
        while (keys.hasNext()) {
            if(keys.next().equals(key))
                if (keys.hasNext())
                    nextKey = keys.next();
        }
        return nextKey;
    }
}
