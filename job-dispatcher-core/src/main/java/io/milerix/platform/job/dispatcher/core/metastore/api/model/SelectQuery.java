/*
 * Select model with columns, table, database, predicates, sort and limit; an unset int limit is 0.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SelectQuery {
    private List<Column> columnList;
    private String tableName;
    private String databaseName;
    private List<Predicate> predicates;
    private Sort sort;
    private int limit;

}
