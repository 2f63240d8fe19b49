/*
 * Wraps single-document and cursor lookups against the meta store for pipelines, pipeline
 * versions, sources, tables, table groups, domains, cubes and workflows, all through the service
 * returned by MetaDBServiceFactory. The per-entity getters build an _id query from a string id
 * with CoreUtil.getObjectId and choose the collection through getDBCollectionName. The name
 * getters sit on top of them: each projects a single field and turns a null id or a missing
 * document into null. Higher-level helpers chain these lookups (pipeline version to pipeline to
 * domain) and walk a pipeline version's model.nodes to group table ids by entity type. getNextId
 * uses the parent lookups to find a parent id. The remaining helpers read admin and per-entity
 * config values, append history snapshots to entity configs and read the stored license.
 */
package io.milerix.platform.metadb.core.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.common.core.util.CoreUtil;
import io.milerix.platform.metadb.core.exception.DBOperationException;
import io.milerix.platform.metadb.core.model.entities.license.License;
import io.milerix.platform.metadb.core.sync.service.MetaDBService;
import io.milerix.platform.metadb.core.sync.service.MetaDBServiceFactory;
import io.milerix.platform.metadb.core.sync.store.DBCursor;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for looking up entity documents and related ids in the meta store.
 */
public class IWMetaDBUtil {

    private static Logger LOGGER = LoggerFactory.getLogger(IWMetaDBUtil.class);


    /**
     * Takes the collection by name rather than by EntityType, and passes no projection list to
     * findOne, unlike the overload below.
     */
    public static JsonObject getEntityObject(JsonObject query, String collection){
        return MetaDBServiceFactory.getMetaDBService().findOne(query, null, collection);
    }

    public static JsonObject getEntityObject(JsonObject query, List<String> projections, String collection){
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projections, collection);
    }

    /**
     * Each typed getter below follows this shape: the string id is converted with
     * CoreUtil.getObjectId so it can match the stored _id, and projectionList limits the fields
     * returned.
     */
    public static JsonObject getPipelineObject(String pipelineId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(pipelineId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.pipeline));
    }

    public static JsonObject getSourceObject(String sourceId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(sourceId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.source));
    }

    public static JsonObject getTableObject(String tableId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(tableId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.table));
    }

    public static JsonObject getTableGroupObject(String tableGroupId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(tableGroupId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.table_group));
    }

    public static JsonObject getDomainObject(String domainId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(domainId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.domain));
    }

    /**
     * Unlike the other getters, this matches the domain_sources document on its domain field
     * rather than on _id, so the id passed in is the domain's own id.
     */
    public static JsonObject getDomainSourcesObject(String domainId, List<String> projectionList){
        JsonObject query = new JsonObject().put("domain", CoreUtil.getObjectId(domainId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, "domain_sources");
    }

    public static JsonObject getCubeObject(String cubeId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(cubeId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.cube));
    }

    public static JsonObject getPipelineVersionObject(String pipelineVersionId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(pipelineVersionId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.pipeline_version));
    }

    public static JsonObject getWorkflowObject(String workflowId, List<String> projectionList){
        JsonObject query = new JsonObject().put("_id", CoreUtil.getObjectId(workflowId));
        return MetaDBServiceFactory.getMetaDBService().findOne(query, projectionList, getDBCollectionName(EntityType.workflow));
    }

    /**
     * Each name getter returns null both when the id is null and when no document matches, so
     * callers cannot tell these cases apart; no query is made for a null id.
     */
    public static String getDomainName(String domainId){
        String domainName = null;
        if(domainId != null){
            JsonObject domainObj = getDomainObject(domainId, Arrays.asList("name"));
            if(domainObj != null){
                domainName = domainObj.getString("name");
            }
        }
        return domainName;
    }

    /**
     * Tables keep their name in the table field, not in name, hence the different projection.
     */
    public static String getTableName(String tableId){
        String tableName = null;
        if(tableId != null){
            JsonObject tableObj = getTableObject(tableId, Arrays.asList("table"));
            if(tableObj != null){
                tableName = tableObj.getString("table");
            }
        }
        return tableName;
    }

    public static String getTableGroupName(String tableGroupId){
        String tableGroupName = null;
        if(tableGroupId != null){
            JsonObject tableGroupObj = getTableGroupObject(tableGroupId, Arrays.asList("name"));
            if(tableGroupObj != null){
                tableGroupName = tableGroupObj.getString("name");
            }
        }
        return tableGroupName;
    }

    public static String getPipelineName(String pipelineId){
        String pipelineName = null;
        if(pipelineId != null){
            JsonObject pipelineObj = getPipelineObject(pipelineId, Arrays.asList("name"));
            if(pipelineObj != null){
                pipelineName = pipelineObj.getString("name");
            }
        }
        return pipelineName;
    }

    /**
     * Builds the label from the integer version field, so a stored version of 3 gives "v3"; only
     * that field is projected.
     */
    public static String getPipelineVersionName(String pipelineVersionId){
        String pipelineVersionName = null;
        if(pipelineVersionId != null){
            JsonObject pipelineVersionObj = getPipelineVersionObject(pipelineVersionId, Arrays.asList("version"));
            if(pipelineVersionObj != null){
                pipelineVersionName = "v"+pipelineVersionObj.getInteger("version");
            }
        }
        return pipelineVersionName;
    }

    /**
     * Gives the same label as the id-based overload but from a document the caller already holds,
     * so no store lookup is made.
     */
    public static String getPipelineVersionName(JsonObject pipelineVersionObj){
        String pipelineVersionName = null;
        if( pipelineVersionObj != null){
            pipelineVersionName = "v" + pipelineVersionObj.getInteger("version");
        }
        return pipelineVersionName;
    }

    public static String getSourceName(String sourceId){
        String sourceName = null;
        if(sourceId != null){
            JsonObject sourceObj = getSourceObject(sourceId, Arrays.asList("name"));
            if(sourceObj != null){
                sourceName = sourceObj.getString("name");
            }
        }
        return sourceName;
    }

    public static String getCubeName(String cubeId){
        String cubeName = null;
        if(cubeId != null){
            JsonObject cubeObj = getCubeObject(cubeId, Arrays.asList("name"));
            if(cubeObj != null){
                cubeName = cubeObj.getString("name");
            }
        }
        return cubeName;
    }

    public static String getWorkflowName(String workflowId){
        String workflowName = null;
        if(workflowId != null){
            JsonObject workflowObj = getWorkflowObject(workflowId, Arrays.asList("name"));
            if(workflowObj != null){
                workflowName = workflowObj.getString("name");
            }
        }
        return workflowName;
    }


    /**
     * Delegates the EntityType-to-collection mapping to CoreUtil.getCollectionName; the typed
     * getters and cursor queries in this class resolve their collections here.
     */
    public static String getDBCollectionName(EntityType entityType){
        return CoreUtil.getCollectionName(entityType);
    }

    /**
     * Groups the table ids referenced by a pipeline version's model by their entity_type. TARGET
     * nodes contribute properties.reference_table_id, and CLEANSE nodes contribute the table_id of
     * each entry in properties.lookups. Node types match case-insensitively, every node must carry
     * a type, and duplicate ids are kept. A null document, model or nodes yields an empty map.
     * Example: a TARGET node with entity_type pipeline and id t1, plus a CLEANSE lookup with
     * entity_type source and id t2, gives {pipeline=[t1], source=[t2]}.
     */
    public static Map<String,List<String>> getReferenceTablesForPipelineVersion(JsonObject pipelineVersionDoc){
        Map<String,List<String>> referenceTables = Maps.newHashMap();
        if( pipelineVersionDoc != null){
            JsonObject model = pipelineVersionDoc.getJsonObject("model");

            if( model != null ){
                JsonObject nodes = model.getJsonObject("nodes");
                if( nodes != null){
                    nodes.forEach( n -> {
                        // model.nodes is an object keyed by node id, so each entry's value is the
                        // node itself.
                        JsonObject node = (JsonObject)n.getValue();
                        String nodeType = node.getString("type");
                        if( nodeType.equalsIgnoreCase("TARGET")) {
                            if (node.containsKey("properties") && node.getJsonObject("properties").containsKey("reference_table_id")) {
                                String referenceTableId = node.getJsonObject("properties").getString("reference_table_id");
                                String parentEntityType = node.getJsonObject("properties").getString("entity_type");
                                // For an unseen key, getOrDefault returns a fresh list that is not
                                // yet in the map, so the put below is what stores it; for a key
                                // already present it re-puts the same list.
                                List<String> referenceTableIds = referenceTables.getOrDefault(parentEntityType, Lists.newArrayList());
                                referenceTableIds.add(referenceTableId);
                                referenceTables.put(parentEntityType,referenceTableIds);
                            }
                        }
                        if( nodeType.equalsIgnoreCase("CLEANSE")) {
                            if (node.containsKey("properties") && node.getJsonObject("properties").containsKey("lookups")) {
                                // Each lookup entry is cast to JsonObject, so the lookups array
                                // must hold objects only.
                                JsonArray lookups = node.getJsonObject("properties").getJsonArray("lookups");
                                lookups.forEach(lookup -> {
                                    JsonObject lookupObj = (JsonObject)lookup;
                                    String lookupTableId = lookupObj.getString("table_id");
                                    String parentEntityType = lookupObj.getString("entity_type");
                                    List<String> referenceTableIds = referenceTables.getOrDefault(parentEntityType, Lists.newArrayList());
                                    referenceTableIds.add(lookupTableId);
                                    referenceTables.put(parentEntityType,referenceTableIds);
                                });
                            }
                        }
                    });
                }
            }
        }
        return referenceTables;
    }

    public static Map<String,List<String>> getReferenceTablesForPipelineVersion(String pipelineVersionId){
        // No projection list is passed because the walk reads model.nodes; a version that is not
        // found gives a null document and therefore an empty map.
        JsonObject pipelineVersionObject = getPipelineVersionObject(pipelineVersionId, null);
        return getReferenceTablesForPipelineVersion(pipelineVersionObject);
    }

    /**
     * Finds tables whose parent_entity_id is the pipeline's ObjectId, projects only _id and
     * converts each back to a string id; no match gives an empty list.
     */
    public static List<String> getTargetTableIdsForPipeline(String pipelineId){
        List<String> targetTables = Lists.newArrayList();

        JsonObject query = new JsonObject().put("parent_entity_id", CoreUtil.getObjectId(pipelineId));
        DBCursor dbCursor = MetaDBServiceFactory.getMetaDBService().find(query, Arrays.asList("_id"), getDBCollectionName(EntityType.table));
        while(dbCursor.hasNext()){
            // _id is read as a JSON object, so CoreUtil.getStringId turns it into the plain string
            // id.
            targetTables.add(CoreUtil.getStringId(dbCursor.next().getJsonObject("_id")));
        }
        return targetTables;
    }

    /**
     * Collects the ids of every pipeline version document whose pipeline_id matches, in cursor
     * order.
     */
    public static List<String> getPipelineVersionIdsForPipeline(String pipelineId){
        List<String> pipelineVersionIds = Lists.newArrayList();
        JsonObject query = new JsonObject().put("pipeline_id",CoreUtil.getObjectId(pipelineId));
        DBCursor dbCursor = MetaDBServiceFactory.getMetaDBService().find(query, Arrays.asList("_id"), getDBCollectionName(EntityType.pipeline_version));
        while(dbCursor.hasNext()){
            pipelineVersionIds.add(CoreUtil.getStringId(dbCursor.next().getJsonObject("_id")) );
        }
        return pipelineVersionIds;
    }

    /**
     * Runs the same query as getPipelineVersionIdsForPipeline but returns the documents
     * themselves, limited by the caller's projections.
     */
    public static List<JsonObject> getPipelineVersionDocsForPipeline(String pipelineId, List<String> projections){
        List<JsonObject> pipelineVersionObjects = Lists.newArrayList();

        JsonObject query = new JsonObject().put("pipeline_id",CoreUtil.getObjectId(pipelineId));
        DBCursor dbCursor = MetaDBServiceFactory.getMetaDBService().find(query, projections, getDBCollectionName(EntityType.pipeline_version));
        while(dbCursor.hasNext()){
            pipelineVersionObjects.add(dbCursor.next());
        }
        return pipelineVersionObjects;
    }

    /**
     * Groups each SOURCE_TABLE node's properties.table_id by properties.entity_type, so two
     * source-table nodes with entity_type source give {source=[id1, id2]}. pvObject must be
     * non-null and every SOURCE_TABLE node must carry properties, since neither is checked here; a
     * missing model or nodes gives an empty map.
     */
    public static Map<String,List<String>> getSourceTableIdsForPipelineVersion(JsonObject pvObject){
        Map<String,List<String>> sourceTables = Maps.newHashMap();

        JsonObject model = pvObject.getJsonObject("model");
        if( model != null ){
            JsonObject nodes = model.getJsonObject("nodes");
            if( nodes != null){
                nodes.forEach( n -> {
                    JsonObject node = (JsonObject)n.getValue();
                    String nodeType = node.getString("type");
                    if( nodeType.equalsIgnoreCase("SOURCE_TABLE")){
                        String parentEntityType = node.getJsonObject("properties").getString("entity_type");
                        String tableId = node.getJsonObject("properties").getString("table_id");
                        // As in the reference-table walk, the put is what registers a newly
                        // created list.
                        List<String> sourceTableIds = sourceTables.getOrDefault(parentEntityType, Lists.newArrayList());
                        sourceTableIds.add(tableId);
                        sourceTables.put(parentEntityType,sourceTableIds);
                    }
                });
            }
        }
        return sourceTables;
    }

    /**
     * Table groups point to their source through the source field, which holds the source's
     * ObjectId.
     */
    public static List<String> getTableGroupsForSource(String sourceId){
        List<String> tableGroupIds = Lists.newArrayList();

        JsonObject query = new JsonObject().put("source",CoreUtil.getObjectId(sourceId));
        DBCursor dbCursor = MetaDBServiceFactory.getMetaDBService().find(query, Arrays.asList("_id"), getDBCollectionName(EntityType.table_group));
        while(dbCursor.hasNext()){
            tableGroupIds.add(CoreUtil.getStringId(dbCursor.next().getJsonObject("_id")) );
        }

        return tableGroupIds;
    }

    /**
     * Tables use the same source field as table groups, so this runs the same query against the
     * table collection.
     */
    public static List<String> getTablesForSource(String sourceId){
        List<String> tableIds = Lists.newArrayList();

        JsonObject query = new JsonObject().put("source",CoreUtil.getObjectId(sourceId));
        DBCursor dbCursor = MetaDBServiceFactory.getMetaDBService().find(query, Arrays.asList("_id"), getDBCollectionName(EntityType.table));
        while(dbCursor.hasNext()){
            tableIds.add(CoreUtil.getStringId(dbCursor.next().getJsonObject("_id")) );
        }

        return tableIds;
    }

    /**
     * Makes two lookups: first the version document with only pipeline_id, then the pipeline with
     * the caller's projections. Returns null if the id is null or the version is not found.
     */
    public static JsonObject getPipelineDocForPipelineVersion(String pipelineVersionId, List<String> projections){
        JsonObject pipelineVersionDoc = null;
        JsonObject pipelineDoc = null;
        if( pipelineVersionId != null){
            pipelineVersionDoc = IWMetaDBUtil.getPipelineVersionObject(pipelineVersionId,Arrays.asList("pipeline_id"));
        }
        if( pipelineVersionDoc != null){
            pipelineDoc = IWMetaDBUtil.getPipelineObject(CoreUtil.getStringId(pipelineVersionDoc.getJsonObject("pipeline_id")), projections);
        }
        return pipelineDoc;
    }

    public static JsonObject getDomainDocForPipelineVersion(String pipelineVersionId, List<String> projections){
        JsonObject domainDoc = null;
        // Goes one hop further, from version to pipeline (projecting only domainId) to domain, and
        // returns null if the version or the pipeline is not found.
        JsonObject pipelineDoc = IWMetaDBUtil.getPipelineDocForPipelineVersion(pipelineVersionId,Arrays.asList("domainId"));
        if( pipelineDoc != null){
            domainDoc = IWMetaDBUtil.getDomainObject(CoreUtil.getStringId(pipelineDoc.getJsonObject("domainId")), projections);
        }
        return domainDoc;
    }

    /**
     * Returns null when no domain_sources document exists for the domain, but an empty array when
     * the document exists without a sources field.
     */
    public static JsonArray getAccessibleSourceIdsForDomain(String domainId){
        JsonArray domainSources = null;
        JsonObject domain = IWMetaDBUtil.getDomainSourcesObject(domainId, Arrays.asList("sources"));
        if( domain != null){
            domainSources = domain.getJsonArray("sources", new JsonArray());
        }
        return domainSources;
    }

    public static JsonArray getAccessibleDomainIdsForDomain(String domainId){
        JsonObject domain = IWMetaDBUtil.getDomainObject(domainId, Arrays.asList("accessibleDomains"));
        return getAccessibleDomainIdsForDomain(domain);
    }

    /**
     * Follows the same null-versus-empty rule: null for a null document, and an empty array when
     * accessibleDomains is absent.
     */
    public static JsonArray getAccessibleDomainIdsForDomain(JsonObject domainObject){
        JsonArray accessibleDomainIds = null;
        if( domainObject != null){
            accessibleDomainIds = domainObject.getJsonArray("accessibleDomains",new JsonArray());
        }
        return accessibleDomainIds;
    }

    /**
     * Reads pipeline_id from the tables collection and returns its $oid string. Any failure inside
     * the try, including a table that is not found (a null response) or a missing pipeline_id, is
     * rethrown as a plain Exception carrying only this message. The parent lookups below follow
     * the same pattern, each for its own field and collection.
     */
    public static String getTableParentPipelineId(String tableId) throws Exception {
        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        LOGGER.info("Getting Parent Pipeline of Table with id : {}",tableId);

        JsonObject query = new JsonObject();
        query.put("_id", CoreUtil.getObjectId(tableId));

        List<String> projections = new ArrayList<>();
        projections.add("pipeline_id");

        JsonObject response;

        try {
            response = metaDBService.findOne(query, projections, "tables");
            // The reference is stored as an object with an $oid key, so the string id is read from
            // that key.
            return response.getJsonObject("pipeline_id").getString("$oid");

        } catch (Exception e){
            throw new Exception(String.format("Given Table with id : %s  don't have parent pipeline. ", tableId));
        }
    }

    /**
     * Uses the same pattern with the source field; getNextId calls it for tables under the sources
     * component.
     */
    public static String getTableParentSourceId(String tableId) throws Exception {
        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        LOGGER.info("Getting Parent Source of Table with id : {}",tableId);

        JsonObject query = new JsonObject();
        query.put("_id", CoreUtil.getObjectId(tableId));

        List<String> projections = new ArrayList<>();
        projections.add("source");

        JsonObject response;

        try {
            response = metaDBService.findOne(query, projections, "tables");
            return response.getJsonObject("source").getString("$oid");

        } catch (Exception e){
            throw new Exception(String.format("Given Table with id : %s  don't have parent source. ", tableId));
        }
    }

    /**
     * Reads domainId from the pipelines collection; getNextId calls it for pipelines under the
     * pipelines component.
     */
    public static String getPipelineParentDomainId(String pipelineId) throws Exception {
        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        LOGGER.info("Getting Parent Domain of pipeline with id : {}",pipelineId);

        JsonObject query = new JsonObject();
        query.put("_id", CoreUtil.getObjectId(pipelineId));

        List<String> projections = new ArrayList<>();
        projections.add("domainId");

        JsonObject response;

        try {
            response = metaDBService.findOne(query, projections, "pipelines");
            return response.getJsonObject("domainId").getString("$oid");

        } catch (Exception e){
            throw new Exception(String.format("Given Pipeline with id : %s  don't have parent domain. ", pipelineId));
        }
    }

    /**
     * Works like the pipeline variant but against the cubes collection.
     */
    public static String getCubeParentDomainId(String cubeId) throws Exception {
        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        LOGGER.info("Getting Parent Domain of Cube with id : {}",cubeId);

        JsonObject query = new JsonObject();
        query.put("_id", CoreUtil.getObjectId(cubeId));

        List<String> projections = new ArrayList<>();
        projections.add("domainId");

        JsonObject response;

        try {
            response = metaDBService.findOne(query, projections, "cubes");
            return response.getJsonObject("domainId").getString("$oid");

        } catch (Exception e){
            throw new Exception(String.format("Given Cube with id : %s  don't have parent Domain.", cubeId));
        }
    }

    /**
     * Uses the same domainId pattern against the workflows collection.
     */
    public static String getWorkflowParentDomainId(String workflowId) throws Exception {
        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        LOGGER.info("Getting Parent Domain of workflow with id : {}",workflowId);

        JsonObject query = new JsonObject();
        query.put("_id", CoreUtil.getObjectId(workflowId));

        List<String> projections = new ArrayList<>();
        projections.add("domainId");

        JsonObject response;

        try {
            response = metaDBService.findOne(query, projections, "workflows");
            return response.getJsonObject("domainId").getString("$oid");

        } catch (Exception e){
            throw new Exception(String.format("Given Cube with id : %s  don't have parent Domain.", workflowId));
        }
    }

    /**
     * Returns the parent id of currentId within the hierarchy named by component, which is
     * sources, pipelines, workflows or cubes. The component is first mapped to an index, and then
     * the entity type picks a parent lookup; domain and source are top levels and yield null.
     * Example: component pipelines with entity type table calls getTableParentPipelineId. An
     * unrecognised component leaves the index at -1, which matches no case, so the result is null.
     * component, and currentEntityType wherever an inner switch is reached, must be non-null,
     * because a switch on a null string throws.
     */
    public static String getNextId(String component,
                                   String currentEntityType,
                                   String currentId) throws Exception {

        MetaDBServiceFactory.getMetaDBService();
        String componentKey = component;
        int componentIndex = -1;

        switch (componentKey) {

            case "sources":
                componentIndex = 0;
                break;
            case "pipelines":
                componentIndex = 1;
                break;

            case "workflows":
                componentIndex = 2;
                break;

            case "cubes":
                componentIndex = 3;
                break;
        }

        // unmatched entity types fall through to the next component's lookups
        switch (componentIndex) {

            case 0 :

                // Example: component sources with entity type pipeline matches neither case here,
                // reaches case 1 and returns getPipelineParentDomainId.
                switch (currentEntityType) {

                    case "source":
                        return null;

                    case "table":
                        return getTableParentSourceId(currentId);
                }
            case 1 :

                switch (currentEntityType) {

                    case "domain":
                        return null;

                    case "pipeline":
                        return getPipelineParentDomainId(currentId);

                    case "table":
                        return getTableParentPipelineId(currentId);

                }

            case 2 :

                switch (currentEntityType){

                    case "domain":
                        return null;

                    case "workflow":
                        return getWorkflowParentDomainId(currentId);
                }

            case 3 :

                switch (currentEntityType) {

                    case "domain":
                        return null;

                    case "cube":
                        return getCubeParentDomainId(currentId);
                }

        }
        // Reached for index -1, or when no case from the component's level through cubes matches
        // the entity type.
        return null;
    }

    /**
     * Reads configs.<key>.value from the configs document named iw_conf_default. A missing
     * document, a missing key or any other failure is caught and yields null, so null means either
     * that the key is not set or that the lookup failed.
     */
    public static Object getAdminConfigs(String key){
        LOGGER.info("Fetching admin configs for key: {}", key);
        try {
            MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
            JsonObject query = new JsonObject();
            query.put("name", "iw_conf_default");
            List<String> projection = new ArrayList<>();
            projection.add("configs");
            JsonObject adminConfigs = metaDBService.findOne(query, projection, "configs");
            return adminConfigs.getJsonObject("configs").getJsonObject(key).getValue("value");
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Matches one entity_configs document on entityType, the entity's ObjectId and key, and
     * returns its value field; as with admin configs, any failure, including no match, yields null
     * after logging.
     */
    public static Object getEntityConfigs(String key, String entityType, String entityId){
        try {
            LOGGER.info("Fetching Entity Configs for key: {}, entityType: {}, entityId: {}",key, entityType, entityId);
            MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
            JsonObject query = new JsonObject();
            query.put("entityType", entityType);
            query.put("entityId", CoreUtil.getObjectId(entityId));
            query.put("key", key);
            List<String> projection = new ArrayList<>();
            projection.add("value");
            JsonObject entityConfigDoc = metaDBService.findOne(query, projection, "entity_configs");
            return entityConfigDoc.getValue("value");
        } catch (Exception e){
            LOGGER.info("Failed to fetch entity configs");
            return null;
        }
    }

    /**
     * Appends a snapshot of the matched entity_configs document's value, isActive and description
     * to its history array. The snapshot is stamped with the current time and the _id of the user
     * found by profile.email, then the array is written back with $set. The snapshot reflects what
     * is stored at call time, so calling this before changing value records the previous state.
     * The document must exist with a history array and the user must exist, since none of these
     * results is checked.
     */
    public static void updateHistoryOfEntityConfigs(JsonObject searchQuery, JsonObject user) throws DBOperationException {

        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();

        List<String> historyProjections = new ArrayList<>();
        historyProjections.add("value");
        historyProjections.add("isActive");
        historyProjections.add("description");
        historyProjections.add("history");
        JsonObject oldData = metaDBService.findOne(searchQuery, historyProjections, "entity_configs");
        // _id is removed so the snapshot does not carry the document's own id into the history.
        oldData.remove("_id");
        oldData.put("createdAt", CoreUtil.getTimeStamp());

        JsonObject findUserQuery = new JsonObject();
        findUserQuery.put("profile.email", user.getString("email"));
        List<String> projectionUser = new ArrayList<>();
        projectionUser.add("_id");
        JsonObject userResult = metaDBService.findOne(findUserQuery, projectionUser, "users");
        oldData.put("createdBy", userResult.getString("_id"));

        JsonArray history = oldData.getJsonArray("history");
        // history is taken off the snapshot before it is appended, so history entries do not nest
        // earlier history inside themselves.
        oldData.remove("history");
        history.add(oldData);

        metaDBService.update("entity_configs", searchQuery, new JsonObject().put("$set", new JsonObject().put("history", history)), false);
    }

    /**
     * Looks up the License entity whose id is currentLicense and returns its raw license data; if
     * none is found, checkNotNull throws NullPointerException with this message instead of
     * returning null.
     */
    public static String getInstalledLicense() {
        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
        License license = new License();
        license.setId("currentLicense");
        license = metaDBService.findOne(license, null, License.class);
        Preconditions.checkNotNull(license, "Unable to find an active license in the metastore");
        String licenseData = license.getLicenseData();
        LOGGER.info("License data fetched from the metastore");
        return licenseData;
    }
}
