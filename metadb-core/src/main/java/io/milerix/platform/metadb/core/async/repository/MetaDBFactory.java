/*
 * Picks a MetaDB implementation by type name, and the default goes through the same lookup with
 * "mongo".
 */
package io.milerix.platform.metadb.core.async.repository;

import io.milerix.platform.metadb.core.exception.UnsupportedDBException;

public class MetaDBFactory {

  public static MetaDB getMetaDB(final String type) {
    // A null type throws NullPointerException from the string switch, and any name other than
    // "mongo" throws UnsupportedDBException.
    switch (type) {
      case "mongo":
        return new MongoDB();
      default:
        throw new UnsupportedDBException("MetaDB not supported");
    }
  }

  public static MetaDB getDefaultMetaDB() {
    return getMetaDB("mongo");
  }

}
