/*
 * Record mapped to the "iw_metering" store table, holding an id and a job id, a list of per-run
 * metric entries, numeric totals for time, cores, units and price, and three long timestamps.
 * Jackson keeps the camelCase property names except where JsonProperty renames them, and omits
 * only null values, so the primitive totals and timestamps are always written, as 0 when never
 * set. Every setter returns this, so a record can be built in one chained expression. The validate
 * method required by BaseDocument is implemented here to return null.
 */
package io.milerix.platform.metadb.core.model.entities.billing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.common.validation.ValidationContext;
import io.milerix.platform.metadb.core.annotation.StoreTable;
import io.milerix.platform.metadb.core.model.ObjectIdDeserializer;
import io.milerix.platform.metadb.core.model.entities.BaseDocument;
import io.milerix.platform.metadb.core.model.entities.ObjectId;

import java.util.List;

@StoreTable(name = "iw_metering")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Metering extends BaseDocument {
    /**
     * Read and written under "_id"; on read the value passes through ObjectIdDeserializer, which
     * yields null unless the JSON holds an "$oid" key.
     */
    @JsonProperty(value = "_id")
    @JsonDeserialize(using = ObjectIdDeserializer.class)
    private ObjectId id;
    /**
     * Mapped to "iwJobID" instead of the field name, and read through the same "$oid"-based
     * deserializer as id.
     */
    @JsonProperty(value = "iwJobID")
    @JsonDeserialize(using = ObjectIdDeserializer.class)
    private ObjectId iwJobId;
    /**
     * Entries use the nested DatabricksMetrics type; a null list leaves the property out of
     * output, while an empty list is still written.
     */
    private List<DatabricksMetrics> databricksMetrics;

    private String entityType;
    private String status;
    /**
     * Each figure is set only through its own setter; nothing in this class derives price, unit or
     * hour values from one another.
     */
    private double totalTime;
    private int totalCores;
    private double totalDBUnits;
    private double coreHour;
    private double dbUnitsHour;
    private double dbUnitsPrice;
    private double price;
    /**
     * Timestamps default to 0 and are written even then, since NON_NULL drops only nulls.
     */
    private long createdAt;
    private long updatedAt;
    private long billedAt;

    public ObjectId getId() {
        return id;
    }

    public Metering setId(ObjectId id) {
        this.id = id;
        return this;
    }

    public ObjectId getIwJobId() {
        return iwJobId;
    }

    public Metering setIwJobId(ObjectId iwJobId) {
        this.iwJobId = iwJobId;
        return this;
    }

    public List<DatabricksMetrics> getDatabricksMetrics() {
        return databricksMetrics;
    }

    public Metering setDatabricksMetrics(List<DatabricksMetrics> databricksMetrics) {
        this.databricksMetrics = databricksMetrics;
        return this;
    }

    public String getEntityType() {
        return entityType;
    }

    public Metering setEntityType(String entityType) {
        this.entityType = entityType;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public Metering setStatus(String status) {
        this.status = status;
        return this;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public Metering setTotalTime(double totalTime) {
        this.totalTime = totalTime;
        return this;
    }

    public int getTotalCores() {
        return totalCores;
    }

    public Metering setTotalCores(int totalCores) {
        this.totalCores = totalCores;
        return this;
    }

    public double getTotalDBUnits() {
        return totalDBUnits;
    }

    public Metering setTotalDBUnits(double totalDBUnits) {
        this.totalDBUnits = totalDBUnits;
        return this;
    }

    public double getCoreHour() {
        return coreHour;
    }

    public Metering setCoreHour(double coreHour) {
        this.coreHour = coreHour;
        return this;
    }

    public double getDbUnitsHour() {
        return dbUnitsHour;
    }

    public Metering setDbUnitsHour(double dbUnitsHour) {
        this.dbUnitsHour = dbUnitsHour;
        return this;
    }

    public double getDbUnitsPrice() {
        return dbUnitsPrice;
    }

    public Metering setDbUnitsPrice(double dbUnitsPrice) {
        this.dbUnitsPrice = dbUnitsPrice;
        return this;
    }

    public double getPrice() {
        return price;
    }

    public Metering setPrice(double price) {
        this.price = price;
        return this;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public Metering setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public Metering setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public long getBilledAt() {
        return billedAt;
    }

    public Metering setBilledAt(long billedAt) {
        this.billedAt = billedAt;
        return this;
    }

    /**
     * Returns null rather than a ValidationContext, so any caller of validate on a Metering has to
     * handle a null result.
     */
    @Override
    public ValidationContext validate() {
        return null;
    }

    /**
     * Nested holder for one run entry: two long ids, an entity id read via the "$oid"
     * deserializer, and a worker count. JsonProperty fixes the names databricksJobID, runID and
     * entityID, while numWorkers keeps its field name; setters return this for chaining.
     */
    private static class DatabricksMetrics {
        @JsonProperty(value = "databricksJobID")
        private long databricksJobId;
        @JsonProperty(value = "runID")
        private long runId;
        @JsonProperty(value = "entityID")
        @JsonDeserialize(using = ObjectIdDeserializer.class)
        private ObjectId entityId;
        private int numWorkers;

        public long getDatabricksJobId() {
            return databricksJobId;
        }

        public DatabricksMetrics setDatabricksJobId(long databricksJobId) {
            this.databricksJobId = databricksJobId;
            return this;
        }

        public long getRunId() {
            return runId;
        }

        public DatabricksMetrics setRunId(long runId) {
            this.runId = runId;
            return this;
        }

        public ObjectId getEntityId() {
            return entityId;
        }

        public DatabricksMetrics setEntityId(ObjectId entityId) {
            this.entityId = entityId;
            return this;
        }

        public int getNumWorkers() {
            return numWorkers;
        }

        public DatabricksMetrics setNumWorkers(int numWorkers) {
            this.numWorkers = numWorkers;
            return this;
        }
    }
}
