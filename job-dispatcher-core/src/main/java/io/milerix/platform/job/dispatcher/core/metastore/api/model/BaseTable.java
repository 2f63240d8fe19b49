package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Name, database and columns shared by the metastore's table models.
 */
@Getter
@Setter
public abstract class BaseTable implements Table {
    protected String name;
    protected Database database;
    protected List<Column> columns;
}
