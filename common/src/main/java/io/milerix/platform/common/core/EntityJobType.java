/*
 * Lists the kinds of job that can run against an entity, grouped by family: generic source jobs,
 * variants with _tpt and _bcp suffixes, unstructured, structured and semistructured source jobs,
 * then pipeline, cube, delete, export, sample, post-hook, schema change and pipeline metadata
 * jobs. The constants are lower case with underscores, so name() and valueOf work with exactly
 * those spellings.
 */
package io.milerix.platform.common.core;

public enum EntityJobType {
    source_switch,
    
    fetch_metadata,

    source_crawl,
    source_crawl_chunk_load, // Crawl Jobs
    source_cdc,
    source_merge, source_cdc_merge,
    source_reconcile,
    source_reorganize,
    source_test_connection,

    source_crawl_tpt,
    source_crawl_stage_tpt,
    source_crawl_process_tpt,
    source_stage_tpt,
    source_cdc_tpt, source_merge_tpt,
    source_stage_cdc_merge_tpt,

    source_crawl_bcp,
    source_crawl_stage_bcp,
    source_crawl_process_bcp,
    source_stage_bcp,
    source_cdc_bcp, source_merge_bcp,
    source_stage_cdc_merge_bcp,

    source_unstructured_crawl,
    source_unstructured_cdc,

    source_structured_fetch_metadata,
    source_structured_crawl, source_structured_cdc,
    source_structured_merge, source_structured_cdc_merge,
    source_structured_reorganize,

    source_semistructured_crawl, source_semistructured_cdc,
    source_semistructured_merge, source_semistructured_cdc_merge,
    source_semistructured_reorganize,

    pipeline_build, cube_build,
    delete_entity,
    delete_entity_records,
    export_data,

    generate_sample,
    execute_post_hook,
    schema_change,
    pipeline_metadata_build,
    pipeline_metadata
}
