package io.milerix.platform.job.dispatcher.core.metastore.api;

import io.milerix.platform.job.dispatcher.core.metastore.api.model.BaseTable;
import io.milerix.platform.job.dispatcher.core.metastore.api.model.Database;
import io.milerix.platform.job.dispatcher.core.metastore.api.query.ResultProcessor;

import java.io.Serializable;

public interface Metastore<I> extends Serializable {
    //Metastore APIs
    public boolean createDatabase(Database database);

    public boolean createTable(BaseTable table);

    public boolean databaseExists(Database database);

    public boolean tableExists(Database database, BaseTable table);

    public boolean renameTable(BaseTable sourceTable, BaseTable asTable);

    public boolean dropTable(BaseTable table);

    public void describeTable(BaseTable table, ResultProcessor<I> processor);

    public boolean refreshPartitionMetadata(BaseTable table);

    public boolean runCompaction(BaseTable table);

    public Long getRowCount(BaseTable table);

    public boolean computeStats(BaseTable table);

    public void executeQuery(String query);

    /**
     * Unlike the overload above, this one hands the query's results to the processor.
     */
    public void executeQuery(String query, ResultProcessor<I> processor);

}
