package io.milerix.platform.common.event;

public enum EventJobType {
    /**
     * Upper-case job kinds carried by events, separate from EntityJobType.
     */
    RECONCILE, //Reconcile
    REORG, //Reorganize
    FETCH_METADATA, //Fetch Metadata
    CRAWL,
    DELETE,
    EXPORT, //Export Data
    POST_HOOK,
    BUILD,
    SAMPLE
}
