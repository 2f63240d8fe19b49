/*
 * Models a lineage graph node stored as a document: it names an entity by id, type and name, and
 * links to other nodes through child and parent lists plus a flat list of graph nodes. addChild
 * and addParent store clones whose own links are cleared, so each linked entry nests one level
 * deep and no back-link leads round to the node again. Identity rests on entity id and type alone,
 * which suits sets and maps of nodes. Jackson writes snake_case keys and skips nulls; the document
 * key is _id and the entity key is entity_id.
 */
package io.milerix.platform.metadb.core.model.entities.lineage;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.annotation.StoreTable;
import io.milerix.platform.metadb.core.model.ObjectIdDeserializer;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;
import io.vertx.core.json.Json;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.bson.types.ObjectId;

@StoreTable(name = "dependency_graph")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class MNode extends BaseDocument {

    /**
     * Document key, separate from entityId; filled from _id through the custom deserializer and
     * also reached via getDocId and setDocId.
     */
    @JsonProperty("_id")
    @JsonDeserialize(using = ObjectIdDeserializer.class)
    private ObjectId id;

    /**
     * The entity this node stands for; equals, hashCode and getId all read it.
     */
    private ObjectId entityId;

    private MNodeType entityType;
    private String entityName;

    private MNodeProperties properties;

    private MEdgeType mappingType;

    private MEdge attributes;

    private List<MNode> child;

    private List<MNode> parent;

    private Integer depth;

    private Date createdAt;

    private List<MNode> graphNodes;

    public MNode() {
    }

    /**
     * Parses id as a 24-digit hex ObjectId, so a string of any other form makes the constructor
     * throw.
     */
    public MNode(String id, MNodeType type) {
        this.entityId = new ObjectId(id);
        this.entityType = type;
    }

    /**
     * Replaces a null child or parent list with an empty one, leaving existing lists untouched.
     */
    private void init() {
        if(child == null)
            child = Lists.newArrayListWithCapacity(0);
        if(parent == null)
            parent = Lists.newArrayListWithCapacity(0);
    }

    /**
     * Creates the list on first use, then appends a clone of the given node with its child and
     * parent cleared, so later changes to that node's own links do not show up here.
     */
    public void addChild(MNode child) {
        if(this.child == null) {
            this.child = Lists.newArrayListWithCapacity(1);
        }
        this.child.add(getChildMNode(child));
    }

    public void addParent(MNode parent) {
        if(this.parent == null) {
            this.parent = Lists.newArrayListWithCapacity(1);
        }
        this.parent.add(getParentMNode(parent));
    }

    @JsonProperty("_id")
    public MNode setDocId(ObjectId id) {
        this.id = id;
        return this;
    }

    @JsonProperty("_id")
    public ObjectId getDocId() {
        return this.id;
    }

    /**
     * Exposes entityId under entity_id; getId gives the same value as hex text but stays out of
     * JSON.
     */
    @JsonProperty("entity_id")
    public ObjectId getMNodeId() {
        return this.entityId;
    }

    @JsonProperty("entity_id")
    @JsonDeserialize(using = ObjectIdDeserializer.class)
    public MNode setMNodeId(ObjectId id) {
        this.entityId = id;
        return this;
    }

    /**
     * Both helpers clone first and then null the links, so the caller's node keeps its own lists.
     */
    private MNode getChildMNode(MNode toClone) {
        return toClone.clone()
                .setChild(null)
                .setParent(null);
    }

    private MNode getParentMNode(MNode toClone) {
        return toClone.clone()
                .setChild(null)
                .setParent(null);
    }

    @JsonProperty("entity_type")
    public MNodeType getType() {
        return entityType;
    }

    @JsonProperty("entity_type")
    public MNode setType(MNodeType type) {
        this.entityType = type;
        return this;
    }

    public MEdge getAttributes() {
        return attributes;
    }

    public MNode setAttributes(MEdge attributes) {
        this.attributes = attributes;
        return this;
    }

    public List<MNode> getChild() {
        return child;
    }

    public MNode setChild(List<MNode> child) {
        this.child = child;
        return this;
    }

    public List<MNode> getParent() {
        return parent;
    }

    public MNode setParent(List<MNode> parent) {
        this.parent = parent;
        return this;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public MNode setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public MEdgeType getMappingType() {
        return mappingType;
    }

    public MNode setMappingType(MEdgeType mappingType) {
        this.mappingType = mappingType;
        return this;
    }

    public String getEntityName() {
        return entityName;
    }

    public MNode setEntityName(String entityName) {
        this.entityName = entityName;
        return this;
    }

    public MNodeProperties getProperties() {
        return properties;
    }

    public MNode setProperties(MNodeProperties properties) {
        this.properties = properties;
        return this;
    }

    public List<MNode> getGraphNodes() {
        return graphNodes;
    }

    public MNode setGraphNodes(List<MNode> graphNodes) {
        this.graphNodes = graphNodes;
        return this;
    }

    public Integer getDepth() {
        return depth;
    }

    public MNode setDepth(Integer depth) {
        this.depth = depth;
        return this;
    }

    /**
     * Returns the entity id as hex text, or null when none is set.
     */
    @JsonIgnore
    public String getId() {
        if(entityId == null)
            return null;
        return this.entityId.toHexString();
    }

    @JsonIgnore
    public MNode setId(String id) {
        this.entityId = new ObjectId(id);
        return this;
    }

    /**
     * Adds no checks, so the returned context is always empty.
     */
    @Override
    public ValidationContext validate() {
        ValidationContext vc = new ValidationContext();


        return vc;
    }

    /**
     * Copies entity id, type, links, properties, mapping type, attributes and creation time; the
     * parent and child lists and properties are shared with the original, attributes alone is
     * copied through MEdge.clone, and docId, name, depth and graphNodes stay null.
     */
    @Override
    public MNode clone() {
        MNode mNode = new MNode();
        mNode.setMNodeId(entityId)
                .setType(entityType)
                .setParent(parent)
                .setChild(child)
                .setProperties(properties)
                .setMappingType(mappingType)
                .setAttributes(attributes != null ? attributes.clone() : null)
                .setCreatedAt(createdAt);
        return mNode;
    }

    /**
     * Two nodes match when their entity ids give the same hex text and their types are equal; both
     * need an entityId, since toHexString is called on each.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MNode mNode = (MNode) o;
        return Objects.equals(this.entityId.toHexString(), mNode.entityId.toHexString()) && entityType == mNode.entityType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.entityId.toHexString(), entityType);
    }

    /**
     * Serializes with a fresh Jackson mapper; if that fails the stack trace is printed and Vert.x
     * Json.encode is tried instead.
     */
    @Override
    public String toString() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return Json.encode(this);
    }

}
