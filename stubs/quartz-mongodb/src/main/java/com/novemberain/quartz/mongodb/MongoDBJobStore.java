/*
 * Stand-in for com.novemberain.quartz.mongodb.MongoDBJobStore (quartz-mongodb is not served here). It is Quartz's
 * own RAMJobStore under the store's class name: it takes the store's settings (mongoUri, dbName, collectionPrefix)
 * that StdSchedulerFactory sets from org.quartz.jobStore.*, and keeps jobs and triggers in memory, so they are lost
 * when the scheduler stops.
 */
package com.novemberain.quartz.mongodb;

import org.quartz.simpl.RAMJobStore;
import org.quartz.spi.ClassLoadHelper;
import org.quartz.spi.SchedulerSignaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBJobStore extends RAMJobStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoDBJobStore.class);

    private String mongoUri;
    private String dbName;
    private String collectionPrefix;

    public void setMongoUri(String mongoUri) {
        this.mongoUri = mongoUri;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public void setCollectionPrefix(String collectionPrefix) {
        this.collectionPrefix = collectionPrefix;
    }

    @Override
    public void initialize(ClassLoadHelper loadHelper, SchedulerSignaler signaler) {
        super.initialize(loadHelper, signaler);
        // The URI carries the password, so only the database and prefix are logged.
        LOGGER.info("Job store for database {} (collections {}_*) kept in memory; MongoDB URI set: {}",
                dbName, collectionPrefix, mongoUri != null);
    }
}
