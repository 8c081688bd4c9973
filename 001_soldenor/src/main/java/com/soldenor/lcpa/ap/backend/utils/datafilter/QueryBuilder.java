/*
 * Contract for query builders: getResult runs the query for a phase, and setIndexReader supplies
 * an index reader and returns the builder.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;

import org.apache.lucene.index.IndexReader;

public interface QueryBuilder {
    public EntityListPageResult getResult(QueryPhase queryPhase);

    public QueryBuilder setIndexReader(IndexReader indexReader);
}
