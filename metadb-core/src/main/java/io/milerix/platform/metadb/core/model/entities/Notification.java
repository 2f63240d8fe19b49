/*
 * Collection type bound by StoreTable to "notifications"; Jackson drops null properties and writes
 * the remaining names in snake_case form.
 */
package io.milerix.platform.metadb.core.model.entities;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.annotation.StoreTable;

@StoreTable(name = "notifications")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Notification implements Collection {
}
