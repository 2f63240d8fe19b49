/*
 * Collection type bound by StoreTable to "tables"; its Jackson settings skip null properties and
 * write property names in snake_case.
 */
package io.milerix.platform.metadb.core.model.entities;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.annotation.StoreTable;

@StoreTable(name = "tables")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Table implements Collection {
}
