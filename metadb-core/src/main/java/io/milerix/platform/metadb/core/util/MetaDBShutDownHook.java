/*
 * On shutdown, starts and joins each thread queued through addShutdownHook in registration order,
 * then closes the default meta store.
 */
package io.milerix.platform.metadb.core.util;

import com.google.common.collect.Lists;

import io.milerix.platform.metadb.core.sync.store.MetaStoreFactory;

import java.util.List;

/**
 * Runs the registered shutdown threads one after another, then closes the default meta store.
 */
public class MetaDBShutDownHook implements Runnable {

    private static List<Thread> shutdownThreads = Lists.newArrayList();

    @Override
    public void run() {
        try {
            // An interrupted join is printed and the loop moves on; any other exception skips the
            // remaining threads and the store close.
            shutdownThreads.forEach( t -> {
                t.start();

                try {
                    t.join();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            });

            MetaStoreFactory.getDefaultMetaStore().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addShutdownHook(Thread thread ) {
        shutdownThreads.add(thread);
    }
}
