/*
 * One condition pairing a Column with a value or nested SelectQuery and a condition string.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Predicate {
    private Column column;
    private Object value;
    private SelectQuery selectQuery;
    private String condition;

}
