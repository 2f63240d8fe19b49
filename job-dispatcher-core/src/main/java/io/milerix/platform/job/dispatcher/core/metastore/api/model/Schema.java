package io.milerix.platform.job.dispatcher.core.metastore.api.model;

import java.io.Serializable;

/**
 * The schema of a table.
 */
public class Schema implements Serializable {
}
