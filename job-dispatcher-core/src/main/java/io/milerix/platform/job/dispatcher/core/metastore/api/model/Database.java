package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A metastore database (schema of tables).
 */
@Getter
@Setter
public class Database implements Serializable {
    private String name;
}
