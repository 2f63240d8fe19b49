/*
 * Loads two JSON resource maps once, when the class is loaded, and uses them to resolve config
 * files and serve search settings. getResourcePath maps a request's config_type and component to a
 * file path, prefixing the IW_HOME environment variable for every type except "application".
 * mergeValue runs one batch against a single Parser in a fixed order: additions, deletes, updates,
 * then change-log renames. Each item succeeds or fails on its own, and the parser's write is
 * called only when no item failed.
 */
package io.milerix.platform.config.core.util;

import io.milerix.platform.config.common.model.MergeError;
import io.milerix.platform.config.common.model.MergeResult;
import io.milerix.platform.config.common.model.RequestAdditions;
import io.milerix.platform.config.common.model.RequestChangeLog;
import io.milerix.platform.config.common.model.RequestDeletes;
import io.milerix.platform.config.common.model.RequestUpdates;
import io.milerix.platform.config.common.model.Result;
import io.milerix.platform.config.common.model.Status;
import io.milerix.platform.config.common.model.requests.MergeConfigRequest;
import io.milerix.platform.config.common.model.response.MergeResponse;
import io.milerix.platform.config.core.parser.ParserFactory;
import io.milerix.platform.config.core.parser.api.Parser;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Optional;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServiceUtil {

    private static Logger logger = LoggerFactory.getLogger(ConfigServiceUtil.class);
    /**
     * Both maps are shared static state; they stay null if their resource could not be read or
     * parsed.
     */
    private static JsonObject filePathMap;
    private static JsonObject searchMap;

    static {
        // Both resources are looked up on the class path, so they must be packaged with this
        // module.
        InputStream inputStream = ConfigServiceUtil.class.getClassLoader().getResourceAsStream("filePathMap.json");
        InputStream searchMapstream = ConfigServiceUtil.class.getClassLoader().getResourceAsStream("searchMap.json");
        try {
            // assert only runs when the JVM has assertions enabled. Only IOException and
            // ParseException are caught, and each is merely logged, leaving the corresponding map
            // null for later callers.
            assert inputStream != null;
            filePathMap = JsonObject.mapFrom(new JSONParser().parse(new InputStreamReader(inputStream)));

            assert searchMapstream != null;
            searchMap = JsonObject.mapFrom(new JSONParser().parse(new InputStreamReader(searchMapstream)));
        } catch (IOException e) {
            logger.error("filePathMap:IOException", e);
        } catch (ParseException e) {
            logger.error("filePathMap:ParseException", e);
        }
    }

    /**
     * With CoreUtil.getApiPrefix returning "/api/v1", this yields "/api/v1/conf".
     */
    public static String getControllerApiPrefix() {
        return String.format("%s%s", CoreUtil.getApiPrefix(), "/conf");
    }

    // Returns resource path based on config_type and component.
    public static String getResourcePath(JsonObject requestBody) {
        String configType = requestBody.getString("config_type");
        String component = requestBody.getString("component");
        String iwHome = System.getenv("IW_HOME");
        // For a known type, a component present under it yields the IW_HOME environment value plus
        // the mapped path, unless the type is "application", in which case the mapped value is
        // used as is. A component absent under the type yields null from getString. If IW_HOME is
        // unset, the concatenation produces a path beginning with "null".
        if (filePathMap.containsKey(configType)) {
            return ((filePathMap.getJsonObject(configType).containsKey(component)) && !configType.equals("application")) ?
                    (iwHome + filePathMap.getJsonObject(configType).getString(component)) :
                    (filePathMap.getJsonObject(configType).getString(component));
        } else {
            return null;
        }
    }

    public static JsonObject getMongoSearchMap() {
        // The static instance itself is returned, so any caller that changes it changes it for
        // every later caller.
        return searchMap;
    }

    public static MergeResponse mergeValue(MergeConfigRequest mergeConfigRequest) throws Exception {
        String filePath = mergeConfigRequest.getSourcePath();
        MergeResponse responseObject = new MergeResponse();
        ArrayList<MergeResult> resultList = new ArrayList<>();
        ArrayList<MergeError> errorList = new ArrayList<>();
        // One parser, created with a null token, is shared by every phase, so later phases see the
        // in-memory changes of earlier ones. A key added above can therefore be deleted or updated
        // further down in the same batch.
        Parser parser = new ParserFactory().getInstance(filePath, null);

        // Incremental Additions
        ArrayList<RequestAdditions> incrementalAdditions = mergeConfigRequest.getIncrementalAdditions();
        if (incrementalAdditions != null) {
            // Each item gets its own try, so one bad key is recorded in errorList and the loop
            // moves on to the next.
            incrementalAdditions.forEach(addition -> {
                try {
                    MergeResult result = new MergeResult();
                    parser.add(addition.toJsonObject());
                    result.setKey(addition.getKey())
                            .setRequest("incremental_additions")
                            .setStatus(Status.SUCCESS);
                    resultList.add(result);
                } catch (Exception e) {
                    logger.error("MERGE ADD ERROR: ", e);
                    MergeError error = new MergeError();
                    error.setError(e.getMessage())
                            .setKey(addition.getKey())
                            .setRequest("incremental_additions");
                    errorList.add(error);
                }
            });
        }

        // Incremental Deletes
        ArrayList<RequestDeletes> incrementalDeletes = mergeConfigRequest.getIncrementalDeletes();
        if (incrementalDeletes != null) {
            incrementalDeletes.forEach(delete -> {
                try {
                    MergeResult result = new MergeResult();
                    parser.delete(delete.getKey());
                    result.setKey(delete.getKey())
                            .setRequest("incremental_deletes")
                            .setStatus(Status.SUCCESS);
                    resultList.add(result);
                } catch (Exception e) {
                    logger.error("MERGE DELETE ERROR: ", e);
                    MergeError error = new MergeError();
                    error.setError(e.getMessage())
                            .setKey(delete.getKey())
                            .setRequest("incremental_deletes");
                    errorList.add(error);
                }
            });
        }

        // Incremental Updates
        ArrayList<RequestUpdates> incrementalUpdates = mergeConfigRequest.getIncrementalUpdates();
        if (incrementalUpdates != null) {
            incrementalUpdates.forEach(update -> {
                try {
                    MergeResult result = new MergeResult();
                    parser.update(update.toJsonObject());
                    result.setKey(update.getKey())
                            .setRequest("incremental_updates")
                            .setStatus(Status.SUCCESS);
                    resultList.add(result);
                } catch (Exception e) {
                    logger.error("MERGE UPDATE ERROR: ", e);
                    MergeError error = new MergeError();
                    error.setError(e.getMessage())
                            .setKey(update.getKey())
                            .setRequest("incremental_updates");
                    errorList.add(error);
                }
            });
        }

        // Change Log
        ArrayList<RequestChangeLog> changeLogs = mergeConfigRequest.getChangeLog();
        if (changeLogs != null) {
            changeLogs.forEach(changeLog -> {

                // A change log lists several candidate old keys. The first key the parser reports
                // as present found by findAny is renamed; any other listed keys that also exist
                // are left alone.
                Optional<String> changeKey = changeLog.getKey().stream().filter(parser::containsKey).findAny();
                if (changeKey.isPresent()) {
                    try {
                        String presentKey = changeKey.get();
                        logger.info("Merge | ChangeLog, presentKey:{}", presentKey);
                        // The rename needs the current value, taken from the first Result of a get
                        // on the old key.
                        JsonObject keyValueData = ((Result) parser.get(presentKey).getResultList().get(0))
                                .toJsonObject();
                        // A lookup failure comes back as an "error" field rather than an
                        // exception. It is turned into one so the catch below records it and
                        // nothing is deleted.
                        if (keyValueData.containsKey("error")) {
                            throw new Exception(keyValueData.getString("error"));
                        }
                        // The rename is delete-then-add with the same value under the updated key.
                        // If the add fails, the old key is already gone in parser memory, but the
                        // recorded error prevents write from persisting that state.
                        parser.delete(presentKey);
                        keyValueData.put("key", changeLog.getUpdatedKey());
                        parser.add(keyValueData);
                        MergeResult result = new MergeResult();
                        result.setStatus(Status.SUCCESS)
                                .setRequest("change_log")
                                .setKey(presentKey);
                        resultList.add(result);
                    } catch (Exception e) {
                        logger.error("MERGE CHANGE LOG ERROR: ", e);
                        MergeError error = new MergeError();
                        error.setRequest("change_log")
                                .setKey(changeLog.getKey().toString())
                                .setError(e.getMessage());
                        errorList.add(error);
                    }
                } else {
                    // None of the candidate keys exist, which counts as an error and therefore
                    // also blocks the write.
                    logger.info("Merge | ChangeLog, Invalid Keys:{}", changeLog.getKey().toString());
                    MergeError error = new MergeError();
                    error.setKey(changeLog.getKey().toString())
                            .setError("Invalid Key")
                            .setRequest("change_log");
                    errorList.add(error);
                }

            });
        }

        // All-or-nothing persistence: a single failed item in any phase skips write, even though
        // successful items were already applied in parser memory.
        if(errorList.isEmpty()){
            parser.write();
            responseObject.setStatus(Status.SUCCESS);
        } else {
            responseObject.setStatus(Status.FAILURE);
        }

        // Both lists are returned in either case, so a FAILURE response still shows which items
        // succeeded.
        responseObject.setResult(resultList).setError(errorList);
        return responseObject;
    }
// End of merge service method

}
