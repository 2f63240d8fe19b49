/*
 * Serializable column description with name, projection name, type and exclusion flag, where the
 * Boolean flag may be null.
 */
package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Column implements Serializable {
    private String name;
    private String projectionName;
    private String type;
    private Boolean isExcluded;
}
