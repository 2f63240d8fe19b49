/*
 * Copies the typed list into a new list for CompositeFuture.all, which succeeds once every future
 * succeeds and fails on the first failure.
 */
package io.milerix.platform.common.util;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;

/**
 * CompositeFuture.all for a typed list of futures.
 */
public class IWCompositeFuture {

    public static <T> CompositeFuture all(List<Future<T>> futures) {
        return CompositeFuture.all(new ArrayList<>(futures));
    }
}
