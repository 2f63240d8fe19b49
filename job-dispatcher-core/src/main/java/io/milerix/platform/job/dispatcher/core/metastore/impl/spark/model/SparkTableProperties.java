/*
 * Mutable settings bag describing how a Spark table is stored, partitioned, deduplicated and
 * merged, built by calling the no-argument constructor and then the setters. The constructor sets
 * a few defaults. The remaining fields stay null until a setter is called. Getters hand back the
 * stored list and map references as they are, so callers share state with this object.
 * getAuditColumns is the only method that derives a value: it builds a list from the five
 * column-name fields instead of returning what setAuditColumns stored. The location-related
 * interface methods return fixed values rather than anything held in fields.
 */
package io.milerix.platform.job.dispatcher.core.metastore.impl.spark.model;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.Column;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableFormat;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.TableProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SparkTableProperties implements TableProperties {

    private String location;
    private String mergeStagingLocation;
    private String deltaTableLocation;
    private String mergedDeltaTableLocation;
    private String fileFormat;
    private String compressionFormat;
    private List<String> partitionByColumns;
    private List<String> sortByColumns;
    /**
     * Boxed flags that have no default in the constructor start as null, so unboxing them into a
     * primitive boolean throws NullPointerException until a setter is called.
     */
    private Boolean performDedup;
    private List<String> dedupColumns;
    private List<String> naturalKeys;
    private Boolean isSCD2Merge;
    private List<String> nonSCD2Columns;
    private List<String> excludedColumns;
    private String activeFlagColumnName;
    private String rowStatusFlagColumnName;
    private String effectiveStartTimeColumnName;
    private String effectiveEndTimeColumnName;
    private String targetTimestampColumnName;
    private SCD2Granularity scd2Granularity;
    private Map<String, String> additionalConf;
    /**
     * Not read by any getter, because getAuditColumns replaces this field on every call.
     */
    private List<String> auditColumns;
    /**
     * The bucket count defaults to 1. It is the only primitive numeric setting, so it can never be
     * null.
     */
    private int numBuckets = 1;
    private List<String> bucketByColumns;
    private List<String> mergeKeys;
    /**
     * Declared as LinkedHashMap so that column-to-type entries keep their insertion order when
     * iterated.
     */
    private LinkedHashMap<String, String> columnDataTypeMap;
    private Boolean isHiveCompatible;
    private Boolean useOrderByForDedupe;
    private String cdcTable;
    private Boolean isCdcJob;
    private Boolean runDedupOnFullLoad;
    private Boolean shouldUseMergePushDownFilterQuery;
    private Boolean shouldMaterializeMergeIncrementalData;
    private String sparkNonStringTypeFilterDataTypes;
    private Boolean handleDeletes;
    private String deleteColumn;
    private String tableUpdateStrategy;

    /**
     * Defaults set here: dedupColumns, naturalKeys and partitionByColumns start empty rather than
     * null, performDedup and isSCD2Merge start false, and shouldUseMergePushDownFilterQuery starts
     * true. Every other reference field starts null.
     */
    public SparkTableProperties() {
        this.dedupColumns = new ArrayList<>();
        this.naturalKeys = new ArrayList<>();
        this.partitionByColumns = new ArrayList<>();
        this.shouldUseMergePushDownFilterQuery = true;
        this.isSCD2Merge = false;
        this.columnDataTypeMap = new LinkedHashMap<>();
        this.performDedup = false;
    }

    /**
     * Always returns exactly five entries in a fixed order: active flag, row status flag,
     * effective start time, effective end time, then target timestamp. An entry is null if its
     * name was never set. For example, with only the active flag set to "a", the result is ["a",
     * null, null, null, null].
     */
    public List<String> getAuditColumns() {
        // A fresh list is built and stored on each call, which overwrites any list passed to
        // setAuditColumns. Edits to a previously returned list therefore do not carry over to the
        // next call.
        this.auditColumns = new ArrayList<>();
        this.auditColumns.add(this.activeFlagColumnName);
        this.auditColumns.add(this.rowStatusFlagColumnName);
        this.auditColumns.add(this.effectiveStartTimeColumnName);
        this.auditColumns.add(this.effectiveEndTimeColumnName);
        this.auditColumns.add(this.targetTimestampColumnName);
        return this.auditColumns;
    }

    @Override
    public boolean isExternal() {
        return false;
    }

    @Override
    public TableFormat getTableFormat() {
        return null;
    }

    @Override
    public List<Column> getPartitionColumns() {
        return null;
    }

    @Override
    public List<Column> getZOrderColumns() {
        return null;
    }

    /**
     * Unlike the other interface methods in this class, this one reflects state and returns
     * whatever setLocation last stored.
     */
    @Override
    public String getLocation() {
        return location;
    }

    public String getMergeStagingLocation() {
        return mergeStagingLocation;
    }

    public String getDeltaTableLocation() {
        return deltaTableLocation;
    }

    public String getMergedDeltaTableLocation() {
        return mergedDeltaTableLocation;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getCompressionFormat() {
        return compressionFormat;
    }

    /**
     * Never null unless a caller explicitly sets null, because the constructor starts this list
     * empty.
     */
    public List<String> getPartitionByColumns() {
        return partitionByColumns;
    }

    public List<String> getSortByColumns() {
        return sortByColumns;
    }

    /**
     * Returns false rather than null until set, because of the constructor default.
     */
    public Boolean getPerformDedup() {
        return performDedup;
    }

    public List<String> getDedupColumns() {
        return dedupColumns;
    }

    public List<String> getNaturalKeys() {
        return naturalKeys;
    }

    public Boolean getIsSCD2Merge() {
        return isSCD2Merge;
    }

    public List<String> getNonSCD2Columns() {
        return nonSCD2Columns;
    }

    public List<String> getExcludedColumns() {
        return excludedColumns;
    }

    public String getActiveFlagColumnName() {
        return activeFlagColumnName;
    }

    public String getRowStatusFlagColumnName() {
        return rowStatusFlagColumnName;
    }

    public String getEffectiveStartTimeColumnName() {
        return effectiveStartTimeColumnName;
    }

    public String getEffectiveEndTimeColumnName() {
        return effectiveEndTimeColumnName;
    }

    public String getTargetTimestampColumnName() {
        return targetTimestampColumnName;
    }

    public SCD2Granularity getScd2Granularity() {
        return scd2Granularity;
    }

    public Map<String, String> getAdditionalConf() {
        return additionalConf;
    }

    public int getNumBuckets() {
        return numBuckets;
    }

    public List<String> getBucketByColumns() {
        return bucketByColumns;
    }

    public List<String> getMergeKeys() {
        return mergeKeys;
    }

    /**
     * The live map is returned, so adding entries through it changes this object's state and keeps
     * their insertion order.
     */
    public LinkedHashMap<String, String> getColumnDataTypeMap() {
        return columnDataTypeMap;
    }

    public Boolean getIsHiveCompatible() {
        return isHiveCompatible;
    }

    public Boolean getUseOrderByForDedupe() {
        return useOrderByForDedupe;
    }

    public String getCdcTable() {
        return cdcTable;
    }

    public Boolean getIsCdcJob() {
        return isCdcJob;
    }

    public Boolean getRunDedupOnFullLoad() {
        return runDedupOnFullLoad;
    }

    /**
     * Returns true until it is explicitly set otherwise, and can become null if null is passed to
     * the setter.
     */
    public Boolean getShouldUseMergePushDownFilterQuery() {
        return shouldUseMergePushDownFilterQuery;
    }

    public Boolean getShouldMaterializeMergeIncrementalData() {
        return shouldMaterializeMergeIncrementalData;
    }

    public String getSparkNonStringTypeFilterDataTypes() {
        return sparkNonStringTypeFilterDataTypes;
    }

    public Boolean getHandleDeletes() {
        return handleDeletes;
    }

    public String getDeleteColumn() {
        return deleteColumn;
    }

    public String getTableUpdateStrategy() {
        return tableUpdateStrategy;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMergeStagingLocation(String mergeStagingLocation) {
        this.mergeStagingLocation = mergeStagingLocation;
    }

    public void setDeltaTableLocation(String deltaTableLocation) {
        this.deltaTableLocation = deltaTableLocation;
    }

    public void setMergedDeltaTableLocation(String mergedDeltaTableLocation) {
        this.mergedDeltaTableLocation = mergedDeltaTableLocation;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setCompressionFormat(String compressionFormat) {
        this.compressionFormat = compressionFormat;
    }

    /**
     * Stores the caller's list reference, so later changes to that list are seen here. Passing
     * null replaces the empty default, and getPartitionByColumns then returns null.
     */
    public void setPartitionByColumns(List<String> partitionByColumns) {
        this.partitionByColumns = partitionByColumns;
    }

    public void setSortByColumns(List<String> sortByColumns) {
        this.sortByColumns = sortByColumns;
    }

    /**
     * Accepts null, which undoes the false default from the constructor.
     */
    public void setPerformDedup(Boolean performDedup) {
        this.performDedup = performDedup;
    }

    public void setDedupColumns(List<String> dedupColumns) {
        this.dedupColumns = dedupColumns;
    }

    public void setNaturalKeys(List<String> naturalKeys) {
        this.naturalKeys = naturalKeys;
    }

    public void setIsSCD2Merge(Boolean isSCD2Merge) {
        this.isSCD2Merge = isSCD2Merge;
    }

    public void setNonSCD2Columns(List<String> nonSCD2Columns) {
        this.nonSCD2Columns = nonSCD2Columns;
    }

    public void setExcludedColumns(List<String> excludedColumns) {
        this.excludedColumns = excludedColumns;
    }

    public void setActiveFlagColumnName(String activeFlagColumnName) {
        this.activeFlagColumnName = activeFlagColumnName;
    }

    public void setRowStatusFlagColumnName(String rowStatusFlagColumnName) {
        this.rowStatusFlagColumnName = rowStatusFlagColumnName;
    }

    public void setEffectiveStartTimeColumnName(String effectiveStartTimeColumnName) {
        this.effectiveStartTimeColumnName = effectiveStartTimeColumnName;
    }

    public void setEffectiveEndTimeColumnName(String effectiveEndTimeColumnName) {
        this.effectiveEndTimeColumnName = effectiveEndTimeColumnName;
    }

    public void setTargetTimestampColumnName(String targetTimestampColumnName) {
        this.targetTimestampColumnName = targetTimestampColumnName;
    }

    public void setScd2Granularity(SCD2Granularity scd2Granularity) {
        this.scd2Granularity = scd2Granularity;
    }

    public void setAdditionalConf(Map<String, String> additionalConf) {
        this.additionalConf = additionalConf;
    }

    /**
     * Has no lasting effect on what getAuditColumns returns, since that method rebuilds the field
     * from the five column-name fields each time.
     */
    public void setAuditColumns(List<String> auditColumns) {
        this.auditColumns = auditColumns;
    }

    /**
     * No range check is done here, so zero or negative counts are stored as given.
     */
    public void setNumBuckets(int numBuckets) {
        this.numBuckets = numBuckets;
    }

    public void setBucketByColumns(List<String> bucketByColumns) {
        this.bucketByColumns = bucketByColumns;
    }

    public void setMergeKeys(List<String> mergeKeys) {
        this.mergeKeys = mergeKeys;
    }

    /**
     * A null argument replaces the empty map created in the constructor.
     */
    public void setColumnDataTypeMap(LinkedHashMap<String, String> columnDataTypeMap) {
        this.columnDataTypeMap = columnDataTypeMap;
    }

    public void setIsHiveCompatible(Boolean isHiveCompatible) {
        this.isHiveCompatible = isHiveCompatible;
    }

    public void setUseOrderByForDedupe(Boolean useOrderByForDedupe) {
        this.useOrderByForDedupe = useOrderByForDedupe;
    }

    public void setCdcTable(String cdcTable) {
        this.cdcTable = cdcTable;
    }

    public void setIsCdcJob(Boolean isCdcJob) {
        this.isCdcJob = isCdcJob;
    }

    public void setRunDedupOnFullLoad(Boolean runDedupOnFullLoad) {
        this.runDedupOnFullLoad = runDedupOnFullLoad;
    }

    public void setShouldUseMergePushDownFilterQuery(Boolean shouldUseMergePushDownFilterQuery) {
        this.shouldUseMergePushDownFilterQuery = shouldUseMergePushDownFilterQuery;
    }

    public void setShouldMaterializeMergeIncrementalData(Boolean shouldMaterializeMergeIncrementalData) {
        this.shouldMaterializeMergeIncrementalData = shouldMaterializeMergeIncrementalData;
    }

    public void setSparkNonStringTypeFilterDataTypes(String sparkNonStringTypeFilterDataTypes) {
        this.sparkNonStringTypeFilterDataTypes = sparkNonStringTypeFilterDataTypes;
    }

    public void setHandleDeletes(Boolean handleDeletes) {
        this.handleDeletes = handleDeletes;
    }

    public void setDeleteColumn(String deleteColumn) {
        this.deleteColumn = deleteColumn;
    }

    public void setTableUpdateStrategy(String tableUpdateStrategy) {
        this.tableUpdateStrategy = tableUpdateStrategy;
    }
}
