package io.milerix.platform.metadb.core.model.entities;

// Just a Tag to Identify If Java Beans are Document or NOT
public interface Collection {
}
