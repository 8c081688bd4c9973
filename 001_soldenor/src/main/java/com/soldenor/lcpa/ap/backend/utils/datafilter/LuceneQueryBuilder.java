/*
 * Answers one paged list request from a Lucene index. buildQuery turns each typed filter into a
 * clause, and all clauses are ANDed. findIds searches in buildSort's order, slices out the page
 * and reads each hit's stored id. loadEntities then fetches those ids through JPA and returns them
 * in hit order. setIndexReader must be called before getResult, which fails without a reader. When
 * the filter carries a cancelable-query container, the constructor registers a query that wraps
 * the Hibernate session; getResult flags it running during the search and releases it afterwards.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.JpaCancelableQuery;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexWriterManager;
import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;
import com.soldenor.lcpa.model.utils.CustomDateSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.hibernate.Session;

/**
 * Filters, sorts and pages an entity type in its Lucene index (as DocumentIndex and MailIndex
 * write it: stored "id", lowercased whitespace tokens, "&lt;name&gt;sort" doc values, dates as the
 * digits of their UTC text), then loads the page's entities by id in hit order. Keys are checked
 * by QueryIdentifierValidator; "keyword" searches every indexed field. LIKE values match as
 * substrings of the tokens, "=" as the token sequence. With no sorting the index order applies.
 */
public class LuceneQueryBuilder<T extends BaseEntity> implements QueryBuilder {

    /**
     * KEYWORD applies only to a filter without an alias. An aliased "keyword" key is treated as an
     * ordinary field.
     */
    private static final String KEYWORD = "keyword";
    /**
     * Ids are loaded in IN-clause chunks of this size. For example, 2500 ids take three queries of
     * 1000, 1000 and 500.
     */
    private static final int ID_BATCH = 1000;

    private final EntityManager em;
    private final Class<T> clazz;
    private final TypedDataFilter dataFilter;
    /**
     * This is the same analyzer the index writer uses, so filter text is tokenized exactly as the
     * indexed text was.
     */
    private final Analyzer analyzer = new LuceneIndexWriterManager().getAnalyzer();
    /**
     * Stays null until setIndexReader is called. getResult, buildSort, hasPoints and keywordQuery
     * all read it.
     */
    private IndexReader indexReader;

    /**
     * Set only when the filter has a cancelable-query container, so every use below checks for
     * null.
     */
    private JpaCancelableQuery jpaCancelableQuery = null;

    public LuceneQueryBuilder(EntityManager em, Class<T> clazz, TypedDataFilter dataFilter) {
        QueryIdentifierValidator.validate(dataFilter, clazz, true);
        this.em = em;
        this.clazz = clazz;
        this.dataFilter = dataFilter;

        if (dataFilter.getCancelableQueryContainer() != null) {
            jpaCancelableQuery = new JpaCancelableQuery(em.unwrap(Session.class));
            dataFilter.getCancelableQueryContainer().addQuery(jpaCancelableQuery);
        }
    }

    /** {@inheritDoc} */
    @Override
    public QueryBuilder setIndexReader(IndexReader indexReader) {
        this.indexReader = indexReader;
        return this;
    }

    /**
     * The data phase returns the page with total "-1", the count phase an empty list with the
     * total; one phase returns both.
     */
    @Override
    public EntityListPageResult<T> getResult(QueryPhase queryPhase) {
        if (indexReader == null) {
            throw new IllegalStateException("No readable Lucene index for " + clazz.getSimpleName());
        }
        EntityListPageResult<T> list = new EntityListPageResult<>();
        try {
            IndexSearcher searcher = new IndexSearcher(indexReader);
            Query query = buildQuery();
            // The query is built before the running flag is set, so an invalid filter throws
            // before the running flag is set.
            if (jpaCancelableQuery != null) {
                jpaCancelableQuery.setRunning(true);
            }
            // The count phase skips both the id search and entity loading.
            if (queryPhase.equals(QueryPhase.QUERY_TWOPHASE_COUNT)) {
                list.setList(new LinkedList<>());
            } else {
                list.setList(loadEntities(findIds(searcher, query)));
            }
            // The total counts every match, independent of paging. The data phase skips this
            // second search and reports "-1".
            list.setTotal(queryPhase.equals(QueryPhase.QUERY_TWOPHASE_DATA) ? "-1"
                    : String.valueOf(searcher.count(query)));
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to search the index of " + clazz.getSimpleName(), e);
        } finally {
            // This runs in finally, so the flag is cleared and the query released even when the
            // search or the load throws.
            if (jpaCancelableQuery != null) {
                jpaCancelableQuery.setRunning(false);
                jpaCancelableQuery.release();
            }
        }
        return list;
    }

    private List<Long> findIds(IndexSearcher searcher, Query query) throws IOException {
        DataFilter filter = dataFilter.getDataFilter();
        // Index of the first hit on the page. Page 3 with count 10 gives 20; page 0 would give -10
        // and is clamped to 0.
        int first = Math.max(0, (filter.getPage() - 1) * filter.getCount());
        boolean showAll = filter.getShowAll() != null && filter.getShowAll().equalsIgnoreCase("true");
        int maxDoc = indexReader.maxDoc();
        // How many top hits to fetch, capped at maxDoc. For example, with first 20, count 10 and
        // maxDoc 25, this gives min(30, 25) = 25 and later ids 20 to 24. The long cast keeps first
        // plus count from overflowing int. showAll fetches up to maxDoc hits but still starts at
        // first.
        int wanted = showAll ? maxDoc : (int) Math.min((long) first + filter.getCount(), maxDoc);
        List<Long> ids = new ArrayList<>();
        // A page past the end (first 30 with maxDoc 25), a count of 0 or an empty index returns no
        // ids without searching.
        if (wanted <= first) {
            return ids;
        }
        ScoreDoc[] hits = searcher.search(query, wanted, buildSort()).scoreDocs;
        // hits can be shorter than wanted when fewer documents match, so the loop stops at
        // hits.length. It returns nothing when fewer than first documents match.
        for (int i = first; i < hits.length; i++) {
            // Each hit must carry a stored numeric "id". Long.valueOf throws on a missing or
            // non-numeric value.
            ids.add(Long.valueOf(searcher.doc(hits[i].doc).get("id")));
        }
        return ids;
    }

    /**
     * Ids whose entity no longer exists are skipped.
     */
    private List<T> loadEntities(List<Long> ids) {
        Map<Long, T> byId = new HashMap<>();
        for (int i = 0; i < ids.size(); i += ID_BATCH) {
            // Each chunk's results come back in no guaranteed order and are collected into byId.
            // LockModeType.NONE takes no locks.
            for (T entity : em.createQuery("SELECT e FROM " + clazz.getName() + " e WHERE e.id IN (:ids)", clazz)
                    .setParameter("ids", ids.subList(i, Math.min(i + ID_BATCH, ids.size())))
                    .setLockMode(LockModeType.NONE).getResultList()) {
                byId.put(entity.getId(), entity);
            }
        }
        // Walking ids, not the query results, restores the Lucene hit order.
        List<T> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            if (byId.containsKey(id)) {
                result.add(byId.get(id));
            }
        }
        return result;
    }

    private Sort buildSort() {
        Map<String, String> sorting = dataFilter.getDataFilter().getSorting();
        // With no sorting, hits come back in index document order.
        if (sorting == null || sorting.isEmpty()) {
            return Sort.INDEXORDER;
        }
        FieldInfos fieldInfos = FieldInfos.getMergedFieldInfos(indexReader);
        List<SortField> sortFields = new ArrayList<>();
        for (Map.Entry<String, String> entry : sorting.entrySet()) {
            // A sort key such as "title" reads the doc values field "titlesort".
            String sortField = entry.getKey().trim() + "sort";
            FieldInfo info = fieldInfos.fieldInfo(sortField);
            // NUMERIC doc values sort as LONG. Anything else, including a sort field the index
            // lacks, sorts as STRING.
            SortField.Type type = info != null && info.getDocValuesType() == DocValuesType.NUMERIC
                    ? SortField.Type.LONG : SortField.Type.STRING;
            // Only "ASC", in any case and with spaces trimmed, sorts ascending. "desc" or any
            // other value sorts descending.
            boolean reverse = !entry.getValue().trim().equalsIgnoreCase("ASC");
            sortFields.add(new SortField(sortField, type, reverse));
        }
        // The document id breaks ties, so equal keys keep the same order from one page request to
        // the next.
        sortFields.add(SortField.FIELD_DOC);
        return new Sort(sortFields.toArray(new SortField[0]));
    }

    private Query buildQuery() {
        Map<String, String> aliasPaths = aliasPaths(dataFilter.getJoin());
        // The MatchAllDocsQuery clause makes a request with no filters match every document. Every
        // filter clause is MUST, so all filters must hold.
        BooleanQuery.Builder builder = new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST);
        for (TypedData typedData : dataFilter.getTypedfilter().values()) {
            // A blank alias counts as none.
            boolean aliased = typedData.getAlias() != null && !typedData.getAlias().isBlank();
            if (!aliased && KEYWORD.equals(typedData.getKey())) {
                builder.add(keywordQuery(typedData), Occur.MUST);
            } else {
                // The root alias "e" maps to "", so its keys stay bare. Alias "u" from the example
                // joins turns key "email" into "mailRecipients.mailUserInfo.email".
                String field = aliased && !"".equals(aliasPaths.get(typedData.getAlias()))
                        ? aliasPaths.get(typedData.getAlias()) + "." + typedData.getKey()
                        : typedData.getKey();
                builder.add(fieldQuery(field, typedData), Occur.MUST);
            }
        }
        return builder.build();
    }

    /**
     * Every word has to occur in at least one of the indexed fields.
     */
    private Query keywordQuery(TypedData typedData) {
        // The fields searched are those that LuceneFieldsProvider reports for the entity in this
        // reader.
        String[] fields = LuceneFieldsProvider.getFieldsForEntity(clazz, indexReader);
        BooleanQuery.Builder words = new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST);
        // An empty value gives no tokens, which leaves only the match-all clause, so every
        // document matches.
        for (String word : tokens(likeText(typedData))) {
            BooleanQuery.Builder anyField = new BooleanQuery.Builder();
            for (String field : fields) {
                // SHOULD clauses mean a word matches when any field has a token containing it. For
                // example, "foo bar" needs *foo* in some field and *bar* in some field.
                anyField.add(new WildcardQuery(new Term(field, wildcard(word, isEscaped(typedData)))), Occur.SHOULD);
            }
            words.add(anyField.build(), Occur.MUST);
        }
        return words.build();
    }

    private Query fieldQuery(String field, TypedData typedData) {
        Serializable value = typedData.getValue();
        String operator = typedData.getOperator();
        // A null operator means the value holds raw condition text instead of a comparison value.
        if (operator == null) {
            // raw condition text: "is null" / "is not null"
            String condition = String.valueOf(value).trim();
            if (condition.equalsIgnoreCase("is null")) {
                return missing(field);
            } else if (condition.equalsIgnoreCase("is not null")) {
                return exists(field);
            }
            // Any other raw condition text is rejected.
            throw new IllegalArgumentException("Unsupported query condition");
        }
        switch (operator) {
            case "LIKE":
                // Each token of the value must be a substring of some token in the field, in any
                // position. For example, "%foo bar%" becomes *foo* AND *bar*.
                BooleanQuery.Builder like = new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST);
                for (String word : tokens(likeText(typedData))) {
                    like.add(new WildcardQuery(new Term(field, wildcard(word, isEscaped(typedData)))), Occur.MUST);
                }
                return like.build();
            case "=":
                // An exact numeric match is used only when the field is indexed as points.
                // Otherwise the number is matched as text.
                if (value instanceof Number && hasPoints(field)) {
                    return LongPoint.newExactQuery(field, ((Number) value).longValue());
                }
                List<String> words = tokens(indexText(value));
                // A value that yields no tokens, such as "", matches documents that lack the
                // field.
                if (words.isEmpty()) {
                    return missing(field);
                }
                PhraseQuery.Builder phrase = new PhraseQuery.Builder();
                words.forEach(word -> phrase.add(new Term(field, word)));
                // One token matches as a term. Several tokens must appear at consecutive
                // positions.
                return words.size() == 1 ? new TermQuery(new Term(field, words.get(0))) : phrase.build();
            case ">=":
                // The ">=" and "<=" operators both give inclusive bounds.
                return range(field, value, true);
            case "<=":
                return range(field, value, false);
            default:
                throw new IllegalArgumentException("Unsupported query operator");
        }
    }

    private Query range(String field, Serializable value, boolean from) {
        if (value instanceof Number && hasPoints(field)) {
            // For example, ">=" with 5 on a point field covers 5 to Long.MAX_VALUE.
            long bound = ((Number) value).longValue();
            return from ? LongPoint.newRangeQuery(field, bound, Long.MAX_VALUE)
                    : LongPoint.newRangeQuery(field, Long.MIN_VALUE, bound);
        }
        // A text range compares lowercased terms lexicographically, so on a non-point field the
        // number 10 falls before 9.
        String bound = indexText(value).toLowerCase();
        // A null bound leaves that side of the range open.
        return from ? TermRangeQuery.newStringRange(field, bound, null, true, true)
                : TermRangeQuery.newStringRange(field, null, bound, true, true);
    }

    private Query exists(String field) {
        // A point field matches any value, and a text field matches any term, so a document counts
        // as having the field if it has at least one value or term.
        return hasPoints(field) ? LongPoint.newRangeQuery(field, Long.MIN_VALUE, Long.MAX_VALUE)
                : TermRangeQuery.newStringRange(field, null, null, true, true);
    }

    private Query missing(String field) {
        // Matches every document minus those that have the field.
        return new BooleanQuery.Builder().add(new MatchAllDocsQuery(), Occur.MUST)
                .add(exists(field), Occur.MUST_NOT).build();
    }

    private boolean hasPoints(String field) {
        FieldInfo info = FieldInfos.getMergedFieldInfos(indexReader).fieldInfo(field);
        // A field unknown to the index has no info, which gives false, so callers fall back to
        // text queries.
        return info != null && info.getPointDimensionCount() > 0;
    }

    /**
     * The value as the index writes it: dates as the digits of their UTC text.
     */
    private static String indexText(Serializable value) {
        if (value instanceof LocalDateTime) {
            // The LocalDateTime is taken as UTC as it stands, without shifting. It is formatted,
            // then every non-digit is removed.
            return ZonedDateTime.of((LocalDateTime) value, ZoneOffset.UTC).format(CustomDateSerializer.FORMATTER)
                    .replaceAll("[^\\d]", "");
        }
        // Other values use String.valueOf, so a null value becomes the text "null".
        return String.valueOf(value);
    }

    /**
     * A LIKE value without its enclosing %, and without the backslashes of an escaped value.
     */
    private static String likeText(TypedData typedData) {
        String text = String.valueOf(typedData.getValue());
        // Only one leading and one trailing % are removed. For example, "%abc%" becomes "abc",
        // while a trailing "\%" is kept.
        if (text.startsWith("%")) {
            text = text.substring(1);
        }
        if (text.endsWith("%") && !text.endsWith("\\%")) {
            text = text.substring(0, text.length() - 1);
        }
        // Each backslash-plus-character pair becomes that character. For example, "a\_b" becomes
        // "a_b".
        return isEscaped(typedData) ? text.replaceAll("\\\\(.)", "$1") : text;
    }

    private static boolean isEscaped(TypedData typedData) {
        // Any non-empty escape string marks the value as escaped. Which character it holds is not
        // checked.
        return typedData.getEscape() != null && !typedData.getEscape().isEmpty();
    }

    /**
     * A substring pattern for one token. In an unescaped value % and _ keep their LIKE meaning.
     */
    private static String wildcard(String word, boolean literal) {
        // The leading and trailing * make the pattern match the word as a substring. For example,
        // unescaped "fo_o" becomes "*fo?o*", and literal "a*b" becomes "*a\*b*".
        StringBuilder pattern = new StringBuilder("*");
        for (char c : word.toCharArray()) {
            if (!literal && c == '%') {
                pattern.append('*');
            } else if (!literal && c == '_') {
                pattern.append('?');
            } else {
                // Lucene's own wildcard characters in the text are escaped so they match
                // literally.
                if (c == WildcardQuery.WILDCARD_STRING || c == WildcardQuery.WILDCARD_CHAR
                        || c == WildcardQuery.WILDCARD_ESCAPE) {
                    pattern.append(WildcardQuery.WILDCARD_ESCAPE);
                }
                pattern.append(c);
            }
        }
        return pattern.append('*').toString();
    }

    /**
     * The tokens the index writer's analyzer makes of the text.
     */
    private List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        try (TokenStream stream = analyzer.tokenStream("", text)) {
            CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
            // The stream must be reset before incrementToken and ended before it is closed, as the
            // Lucene TokenStream contract requires.
            stream.reset();
            while (stream.incrementToken()) {
                tokens.add(term.toString());
            }
            stream.end();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return tokens;
    }

    /**
     * Maps each join alias to its path from the root, e.g. "JOIN e.mailRecipients r JOIN
     * r.mailUserInfo u" gives u = "mailRecipients.mailUserInfo", the prefix of the index field.
     */
    private static Map<String, String> aliasPaths(String joins) {
        Map<String, String> paths = new HashMap<>();
        // The root alias "e" has an empty path.
        paths.put("e", "");
        if (joins == null || joins.isBlank()) {
            return paths;
        }
        // The join text is read as whitespace-separated triples of JOIN, owner.property and alias.
        String[] parts = joins.trim().split("\\s+");
        // The prefix is empty for the root alias, and the owner's path plus "." otherwise.
        Function<String, String> prefix = owner -> paths.get(owner).isEmpty() ? "" : paths.get(owner) + ".";
        // Moves in steps of three and ignores a trailing incomplete triple. Each owner alias must
        // be defined by an earlier triple, or paths.get returns null and prefix throws.
        for (int i = 0; i + 2 < parts.length; i += 3) {
            // Each path must have the form alias.property. A path without a dot leaves a single
            // element, and ownerPath[1] throws.
            String[] ownerPath = parts[i + 1].split("\\.", 2);
            // For example, "JOIN e.mailRecipients r" gives r = "mailRecipients".
            paths.put(parts[i + 2], prefix.apply(ownerPath[0]) + ownerPath[1]);
        }
        return paths;
    }
}
