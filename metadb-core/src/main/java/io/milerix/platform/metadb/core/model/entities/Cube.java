/*
 * Collection type tied by StoreTable to "cubes"; Jackson leaves out null properties and names the
 * rest in snake_case.
 */
package io.milerix.platform.metadb.core.model.entities;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.milerix.platform.metadb.core.annotation.StoreTable;

@StoreTable(name = "cubes")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Cube implements Collection {
}
