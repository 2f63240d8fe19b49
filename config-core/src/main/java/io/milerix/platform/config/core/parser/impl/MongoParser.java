/*
 * Applies config add, update, delete and get requests to the metadata database through
 * MetaDBService, at two levels: per-entity documents in the entity_configs collection, and one
 * admin document named iw_conf_default in the configs collection, whose configs map holds one
 * object per key. Each request method picks the level by whether the request carries a list of
 * entities. Each method records one Result or Error per entity in a Response rather than throwing.
 * The constructor loads the search map that get uses to walk from an entity type up through its
 * parent types to admin. It also reads the caller from the token subject, which update passes on
 * to the entity config history.
 */
package io.milerix.platform.config.core.parser.impl;

import io.milerix.platform.common.core.util.CoreUtil;
import io.milerix.platform.common.util.TokenUtil;
import io.milerix.platform.config.common.model.Entity;
import io.milerix.platform.config.common.model.Error;
import io.milerix.platform.config.common.model.RequestType;
import io.milerix.platform.config.common.model.Result;
import io.milerix.platform.config.common.model.requests.AddConfigRequest;
import io.milerix.platform.config.common.model.requests.DeleteConfigRequest;
import io.milerix.platform.config.common.model.requests.GetConfigRequest;
import io.milerix.platform.config.common.model.requests.UpdateConfigRequest;
import io.milerix.platform.config.common.model.response.Response;
import io.milerix.platform.config.core.parser.api.Parser;
import io.milerix.platform.config.core.util.ConfigServiceUtil;
import io.milerix.platform.metadb.core.sync.service.MetaDBService;
import io.milerix.platform.metadb.core.sync.service.MetaDBServiceFactory;
import io.milerix.platform.metadb.core.util.IWMetaDBUtil;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoParser implements Parser {
    private static final Logger logger = LoggerFactory.getLogger(MongoParser.class);
    /**
     * Maps a component name to a chain of entity types joined by "->", taken from the "search"
     * object of the document ConfigServiceUtil returns; only get reads it.
     */
    private JsonObject searchMap;
    private MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
    private String authToken;
    /**
     * Caller identity parsed as JSON from the token subject, so construction fails if the subject
     * is not a JSON object; update hands it to the history call before each entity update.
     */
    private JsonObject user;

    public MongoParser(String authToken) throws Exception {
        JsonObject searchMapDocument = ConfigServiceUtil.getMongoSearchMap();
        searchMap = searchMapDocument.getJsonObject("search");
        this.authToken = authToken;
        this.user =  new JsonObject(TokenUtil.parseToken(authToken).getSubject());
    }
    /**
     * Does nothing here, since the request methods write to the database as they go.
     */
    @Override
    public void write() throws Exception {
    }

    @Override
    public void update(JsonObject jsonObject) {

    }

    /**
     * Sets a new value for the key on each listed entity, or in the admin map when the entity list
     * is null; each entity succeeds or fails on its own, so one bad entity does not stop the
     * others.
     */
    @Override
    public Response update(UpdateConfigRequest updateConfigRequest) {
        Response response = new Response();
        String key = updateConfigRequest.getKey();
        ArrayList<Entity> componentProperties = updateConfigRequest.getComponentProperties();
        if (componentProperties != null) {
        componentProperties.forEach(entity -> {
            String entityId = entity.getEntityId();
            String entityType = entity.getEntityType().toString();
            try {
                JsonObject entitySearchQuery = new JsonObject();
                JsonObject entityUpdateQuery = new JsonObject();
                // The id goes through CoreUtil.getObjectId, the same conversion add uses when
                // inserting, so the query matches documents add created; entityType, entityId and
                // key together select the entity's config document.
                entitySearchQuery.put("entityId", CoreUtil.getObjectId(entityId));
                entitySearchQuery.put("entityType", entityType);
                entitySearchQuery.put("key", key);
                entityUpdateQuery.put("$set", new JsonObject().put("value", updateConfigRequest.getUpdValue()));

                // History is recorded before the value changes, with the same search query, so it
                // can still see the old value.
                IWMetaDBUtil.updateHistoryOfEntityConfigs(entitySearchQuery, user);
                metaDBService.update("entity_configs", entitySearchQuery, entityUpdateQuery, false);
                logger.info("Successfully updated value of key: {} for entityType: {} and entityId:{} ", key, entityType, entityId);
                Result result = new Result();
                result.setKey(key).setRequest(RequestType.UPDATE).setEntityId(entity.getEntityId()).setEntityType(entity.getEntityType());
                response.addResult(result);
            } catch (Exception e) {
                logger.error("Error in Updating value of key: {} for entityType: {} and entityId:{}  -> ", key, entityType, entityId,e);
                Error error = new Error();
                error.setError(e.getMessage()).setRequest(RequestType.UPDATE).setKey(key).setEntityType(entity.getEntityType()).setEntityId(entity.getEntityId());
                response.addError(error);
            }
        });
        } else {
            // Admin level: read the configs map of iw_conf_default, change one key's value, then
            // write the whole map back.
            try {
                JsonObject query = new JsonObject();
                query.put("name", "iw_conf_default");
                List<String> projection = new ArrayList<>();
                projection.add("configs");
                JsonObject queryResult = metaDBService.findOne(query, projection, "configs");
                // If findOne returns null or the document lacks a configs map, the following calls
                // throw and the request ends with a single Error.
                JsonObject configs = queryResult.getJsonObject("configs");
                if(!configs.containsKey(updateConfigRequest.getKey())) {
                    throw new Exception(String.format("Key: %s not found in admin level configs.", key));
                }
                // Only the value field is replaced; other fields of the key's object, such as
                // description, are kept.
                JsonObject updatedObject = configs.getJsonObject(key);
                updatedObject.put("value", updateConfigRequest.getUpdValue());
                configs.put(updateConfigRequest.getKey(), updatedObject);
                JsonObject searchQuery = new JsonObject();
                JsonObject updateQuery = new JsonObject();
                searchQuery.put("name", "iw_conf_default");
                // $set on configs replaces the stored map as a whole with this in-memory copy,
                // which is why the full map is read first.
                updateQuery.put("$set", new JsonObject().put("configs", configs));
                metaDBService.update("configs", searchQuery, updateQuery,false);
                logger.info("Successfully updated value of key: {} for admin level configs.", key);
                Result result = new Result();
                result.setRequest(RequestType.UPDATE).setKey(key);
                response.addResult(result);
            } catch (Exception e) {
                logger.error(e.getMessage());
                Error error = new Error();
                error.setKey(key).setRequest(RequestType.UPDATE).setError(e.getMessage());
                response.addError(error);
            }
        }
        return response;
    }

    @Override
    public void delete(String key) {

    }

    /**
     * Removes the key per entity, or from the admin map when the entity list is null. Per entity,
     * it fails if no config exists before the delete and checks afterwards that none remains.
     */
    @Override
    public Response delete(DeleteConfigRequest deleteConfigRequest) {
        logger.info("Delete Request from mongo:  {} ",deleteConfigRequest.toString());
        Response response = new Response();
        ArrayList<Entity> componentProperties = deleteConfigRequest.getComponentProperties();
        String key = deleteConfigRequest.getKey();
        if (componentProperties != null) {
        componentProperties.forEach(entity -> {
            String entityType = entity.getEntityType().toString();
            String entityId = entity.getEntityId();
            try {
                JsonObject entityQuery = new JsonObject();
                entityQuery.put("entityType", entityType);
                entityQuery.put("entityId", CoreUtil.getObjectId(entityId));
                entityQuery.put("key", key);
                // A null from getEntityConfigs is taken as not present; it receives the raw
                // entityId, while the delete query uses the converted ObjectId.
                if (IWMetaDBUtil.getEntityConfigs(key, entityType, entityId) == null) {
                    throw new Exception(String.format("Key:%s not found for entityType:%s and entityId:%s", key, entityType, entity.getEntityId()));
                } else {
                    metaDBService.delete("entity_configs", entityQuery);
                    // Reading again after the delete confirms it took effect; a config that is
                    // still found becomes an Error for that entity rather than a Result.
                    if (IWMetaDBUtil.getEntityConfigs(key, entityType, entityId) == null) {
                        Result result = new Result().setKey(key).setEntityId(entityId).setEntityType(entity.getEntityType()).setRequest(RequestType.DELETE);
                        response.addResult(result);
                    } else {
                        throw new Exception(String.format("Failed to delete Key:%s not found for entityType:%s and entityId:%s", key, entityType, entity.getEntityId()));
                    }
                }
            } catch (Exception e) {
                Error error = new Error().setKey(key).setError(e.getMessage()).setEntityId(entityId).setEntityType(entity.getEntityType()).setRequest(RequestType.DELETE);
                response.addError(error);
            }
        });
        } else {
            try {
                JsonObject query = new JsonObject();
                query.put("name", "iw_conf_default");
                List<String> projections = new ArrayList<>();
                projections.add("configs");
                JsonObject queryResult = metaDBService.findOne(query, projections, "configs");
                JsonObject configs = queryResult.getJsonObject("configs");
                if (!configs.containsKey(key)) {
                    throw new Exception(String.format("Key: %s not found in admin level configs", key));
                }
                // Removing the key from the local copy and setting the whole map back is what
                // drops it from the stored document.
                configs.remove(key);
                JsonObject searchQuery = new JsonObject();
                JsonObject updateQuery = new JsonObject();
                searchQuery.put("name", "iw_conf_default");
                updateQuery.put("$set", new JsonObject().put("configs", configs));
                metaDBService.update("configs", searchQuery, updateQuery,false);
                Result result = new Result();
                result.setRequest(RequestType.DELETE).setKey(key);
                response.addResult(result);
            } catch (Exception e) {
                Error error = new Error();
                error.setKey(key).setRequest(RequestType.DELETE).setError(e.getMessage());
                response.addError(error);
            }
        }
        return response;
    }

    @Override
    public void add(JsonObject jsonObject) {

    }

    /**
     * Creates the key per entity or in the admin map, refusing any entity or admin map that
     * already has it, so add never overwrites an existing value.
     */
    @Override
    public Response add(AddConfigRequest addConfigRequest) {
        Response response = new Response();
        ArrayList<Entity> componentProperties = addConfigRequest.getComponentProperties();
        String key = addConfigRequest.getKey();
        if (componentProperties != null) {
        componentProperties.forEach(entity -> {
            String entityType = entity.getEntityType().toString();
            String entityId = entity.getEntityId();
            try {
                if (IWMetaDBUtil.getEntityConfigs(key, entityType, entityId) != null) {
                    throw new Exception(String.format("key:%s already present in entity configs for entity type:%s and entityId:%s", key, entityType, entityId));
                }
                // New entity config document: empty description, active flag set, empty history
                // array, and the id converted as in update and delete so their queries find it.
                JsonObject addObject = new JsonObject();
                addObject.put("description", "");
                addObject.put("entityType", entityType);
                addObject.put("value", addConfigRequest.getValue());
                addObject.put("key", key);
                addObject.put("isActive", true);
                addObject.put("entityId", CoreUtil.getObjectId(entityId));
                addObject.put("history", new JsonArray());
                metaDBService.insert("entity_configs", addObject);
                logger.info("Successfully added key: {} for entityType:{}  and entityId: {}", key, entityType, entityId);
                Result result = new Result();
                result.setKey(key).setEntityId(entityId).setEntityType(entity.getEntityType()).setRequest(RequestType.ADDITION);
                response.addResult(result);
            } catch (Exception e) {
                logger.error(e.getMessage());
                Error error = new Error().setKey(key).setError(e.getMessage()).setEntityId(entityId).setEntityType(entity.getEntityType()).setRequest(RequestType.ADDITION);
                response.addError(error);
            }
        });
        } else {
            try {
                JsonObject query = new JsonObject();
                query.put("name", "iw_conf_default");
                List<String> projection = new ArrayList<>();
                projection.add("configs");
                JsonObject queryResult = metaDBService.findOne(query, projection, "configs");
                JsonObject configs = queryResult.getJsonObject("configs");
                if(configs.containsKey(key)) {
                    throw new Exception(String.format("Key: %s already present in admin level configs", key));
                }
                // Admin entries hold only value and an empty description, unlike entity documents,
                // which also carry entityType, entityId, isActive and history.
                JsonObject value = new JsonObject();
                value.put("value", addConfigRequest.getValue());
                value.put("description", "");
                configs.put(key, value);
                JsonObject searchQuery = new JsonObject();
                JsonObject updateQuery = new JsonObject();
                searchQuery.put("name", "iw_conf_default");
                updateQuery.put("$set", new JsonObject().put("configs", configs));
                metaDBService.update("configs", searchQuery, updateQuery,false);
                logger.info("Successfully Added Key: {} in admin level configs.", key);
                Result result = new Result();
                result.setRequest(RequestType.ADDITION).setKey(key);
                response.addResult(result);
            } catch (Exception e) {
                logger.error(e.getMessage());
                Error error = new Error();
                error.setKey(key).setRequest(RequestType.ADDITION).setError(e.getMessage());
                response.addError(error);
            }
        }
        return response;
    }

    /**
     * Resolves a value for each requested entity by trying its own level, then each parent level
     * named in the search map, ending at admin; with no entities, only the admin configs are read.
     * The component must have an entry in the search map whenever entities are given.
     */
    @Override
    public Response get(GetConfigRequest getConfigRequest) {
        logger.info("GET Request from mongo:  {}",getConfigRequest.toString());
        Response response = new Response();
        String component = getConfigRequest.getComponent().toString();
        String key = getConfigRequest.getKey();
        ArrayList<Entity> componentProperties = getConfigRequest.getComponentProperties();
        if (componentProperties != null) {
        // Entity types searched in order for this component, separated by "->"
        ArrayList<String> search = new ArrayList<>(Arrays.asList(searchMap.getString(component).split("->")));
        componentProperties.forEach(entity -> {
            String entityType = entity.getEntityType().toString();
            String nextId = entity.getEntityId();
                // An entity whose type is not in this component's chain gets an Error without any
                // lookup.
                if(search.contains(entityType)) {
                    // The walk starts at the entity's own position, so lower levels are skipped.
                    // For example, with the chain "X->Y->admin", an entity of type X and id 1 is
                    // looked up on X with id 1, then on Y with the id getNextId derives, then in
                    // the admin configs; an entity of type Y starts at Y.
                    for (int i = search.indexOf(entityType); i < search.size(); i++) {
                        // Admin is reached only after every level below it missed; its lookup
                        // needs no id, so nextId is ignored here.
                        if (search.get(i).equals("admin")) {
                            Object adminValue = IWMetaDBUtil.getAdminConfigs(key);
                            if (adminValue != null) {
                                Result result = new Result();
                                // Results and errors carry the entity as requested, not the level
                                // where the value was found.
                                result.setValue(adminValue).setKey(key).setRequest(RequestType.GET).setEntityType(entity.getEntityType()).setEntityId(entity.getEntityId());
                                response.addResult(result);
                            } else {
                                Error error = new Error();
                                error.setError(String.format("Cannot find any config for key: %s  Entity Type: %s and component: %s", key, entityType, component))
                                        .setKey(key).setEntityId(entity.getEntityId()).setEntityType(entity.getEntityType()).setRequest(RequestType.GET);
                                response.addError(error);

                            }
                        } else {
                            // Looks the key up on the level search.get(i) with the id that belongs
                            // to that level; the first level that has it wins, and return leaves
                            // the lambda so the next entity is handled.
                            Object entityValue = IWMetaDBUtil.getEntityConfigs(key, search.get(i), nextId);
                            if (entityValue != null) {
                                Result result = new Result();
                                result.setRequest(RequestType.GET).setKey(key).setEntityId(entity.getEntityId()).setEntityType(entity.getEntityType()).setValue(entityValue);
                                response.addResult(result);
                                return;
                            } else {
                                try {
                                    // Not found here: getNextId turns this level's id into the id
                                    // of the next level in the chain, so the next pass queries the
                                    // parent. If that fails, the entity ends with an Error and no
                                    // further levels are tried.
                                    nextId = IWMetaDBUtil.getNextId(component, search.get(i), nextId);
                                } catch (Exception e) {
                                    Error error = new Error();
                                    error.setError(e.getMessage()).setKey(key).setEntityId(entity.getEntityId()).setEntityType(entity.getEntityType()).setRequest(RequestType.GET);
                                    response.addError(error);
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    Error error = new Error();
                    error.setError(String.format("Invalid Entity Type: %s  for component: %s", entityType, component))
                            .setKey(getConfigRequest.getKey()).setEntityId(entity.getEntityId()).setEntityType(entity.getEntityType()).setRequest(RequestType.GET);
                    response.addError(error);
                }

        });
        } else {
            // Without entities only the admin level configs are read
            Object value = IWMetaDBUtil.getAdminConfigs(getConfigRequest.getKey());
            if(value != null) {
                Result result = new Result();
                result.setValue(value).setKey(getConfigRequest.getKey()).setRequest(RequestType.GET);
                response.addResult(result);
            } else {
                Error error = new Error();
                error.setError(String.format("Cannot find any config for key: %s in admin configs.", getConfigRequest.getKey())).setKey(getConfigRequest.getKey()).setRequest(RequestType.GET);
                response.addError(error);
            }
        }
        return response;
    }

    /**
     * Returns null rather than a Response; results for a key come from the request overload.
     */
    @Override
    public Response get(String key) {
        return null;
    }

    /**
     * Always false; no lookup is made.
     */
    @Override
    public boolean containsKey(String contentPath) {
        return false;
    }
}
