/*
 * Turns a TypedDataFilter into two JPQL queries over one entity class: a page of entities and a
 * count, which share the same join, WHERE text and bound parameters. The constructor normalizes
 * and validates the filter, builds both strings and checks the sort keys against the metamodel. It
 * then creates both queries without locking, binds the parameters and sets paging, and registers a
 * cancelable query when the filter carries a container. getResult runs the page query, the count
 * query or both, depending on the query phase.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.JpaCancelableQuery;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;

import java.util.LinkedList;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.TypedQuery;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;

import org.apache.lucene.index.IndexReader;
import org.hibernate.Session;

public class EntityQueryBuilder implements QueryBuilder {
    
    TypedQuery<? extends BaseEntity> query = null;
    TypedQuery<Number> countQuery = null;

    /**
     * Set only when the filter has a cancelable-query container; whether it is set selects the
     * cancelable paths in getResult.
     */
    JpaCancelableQuery jpaCancelableQuery=null;
    
    public EntityQueryBuilder(EntityManager em, Class<? extends BaseEntity> clazz,
                        TypedDataFilter dataFilter) {
        // Validation runs on the filter as normalized for this entity class.
        QueryIdentifierValidator.normalizeForEntityQuery(dataFilter, clazz);
        QueryIdentifierValidator.validate(dataFilter, clazz, false);

        // create distinct output table(s)
        String distinct = dataFilter.getDistinct()==null ? "" : dataFilter.getDistinct();

        // select
        StringBuilder queryString = new StringBuilder(
                "SELECT " + distinct + " e FROM " + clazz.getName() 
                + " e "+ (dataFilter.getJoin() == null ? "" : dataFilter.getJoin()));
        
        // The distinct text sits right before e.id, so it must end in a space: "DISTINCT " gives
        // COUNT(DISTINCT e.id).
        StringBuilder queryCountString = new StringBuilder(
                "SELECT COUNT(" + distinct + "e.id) FROM " + clazz.getName() + " e "
                + (dataFilter.getJoin() == null ? "" : dataFilter.getJoin()));

        // We will use a boolean to append "AND" instead of "WHERE" so that we only have to do this check once.
        boolean noAnds = true;
        // where
        for (Map.Entry<String, TypedData> entry : dataFilter.getTypedfilter()
                                                     .entrySet()) {
            
            // noAnds is threaded through the loop: the first entry opens with WHERE and every
            // later one with AND.
            noAnds = createQuery(queryString, queryCountString, noAnds, entry, em.getMetamodel().managedType(clazz));
        }
        
         // sorting happens when directive is given 
        // order by sorting
          checkSortKeys(em.getMetamodel(), clazz, dataFilter);
          // Sort keys are checked before any query is created, and ORDER BY goes only into the
          // page query, after all WHERE text.
          queryString = sortQuery(dataFilter, queryString);

        // Create query
        query = em.createQuery(queryString.toString(), clazz);
        query.setLockMode(LockModeType.NONE);

        countQuery = em.createQuery(queryCountString.toString(),
                                    Number.class);
        countQuery.setLockMode(LockModeType.NONE);

        // set parameter values
        for (Map.Entry<String, TypedData> entry : dataFilter.getTypedfilter()
                                                     .entrySet()) {
            // Only entries with an operator have a :key parameter in the text; the others carry
            // their value inline.
            if (entry.getValue().getOperator() != null) {
                ((TypedQuery<BaseEntity>) query)
                        .setParameter(entry.getKey(),
                                      entry.getValue().getValue());
                ((TypedQuery<Number>) countQuery)
                        .setParameter(entry.getKey(),
                                      entry.getValue().getValue());
            }
        }

        // Pages are 1-based: page 3 with count 20 skips the first 40 rows.
        query.setFirstResult((dataFilter.getDataFilter().getPage()-1) * dataFilter.getDataFilter().getCount());

        // showAll equal to "true", in any case, leaves the row count unlimited; the offset still
        // applies.
        if (dataFilter.getDataFilter().getShowAll() == null
                || !dataFilter.getDataFilter().getShowAll()
                        .equalsIgnoreCase( "true" )) {
            query.setMaxResults(dataFilter.getDataFilter().getCount());
        }
        
        if (dataFilter.getCancelableQueryContainer()!=null) {
            // Builds a JpaCancelableQuery from the Hibernate session unwrapped from the entity
            // manager and adds it to the filter's container.
            jpaCancelableQuery=new JpaCancelableQuery( em.unwrap(Session.class) );
            dataFilter.getCancelableQueryContainer().addQuery(jpaCancelableQuery);
        }

    }

    /**
     * Appends one identical fragment to both builders and always returns false, so later entries
     * use AND. Without an operator the fragment is raw: " WHERE e.key value". With one, a
     * non-empty alias replaces e, and key "--" compares the alias itself. An unaliased collection
     * attribute becomes an element test: key attribute1TypeNames, operator LIKE and map key p1
     * give " WHERE EXISTS (SELECT v FROM e.attribute1TypeNames v WHERE v LIKE (:p1))". Escape
     * text, if any, follows the parameter verbatim.
     */
    private boolean createQuery(StringBuilder queryString, StringBuilder queryCountString, boolean noAnds,
            Map.Entry<String, TypedData> entry, ManagedType<?> root) {
        TypedData typedData = entry.getValue();
        String alias = typedData.getAlias();
        if (typedData.getOperator() == null) {
            String add=(noAnds ? " WHERE" : " AND") + " e."
                + typedData.getKey() + " "
                + typedData.getValue();
            queryString.append(add);
            queryCountString.append(add);
        } else {
            boolean useAlias = alias != null && !alias.isEmpty();
            // a collection (Mail's attribute1TypeNames, ...) matches when one of its elements does
            boolean elements = !useAlias
                    && root.getPluralAttributes().stream().anyMatch(a -> a.getName().equals(typedData.getKey()));
            String add=(noAnds ? " WHERE " : " AND ") 
                + (elements ? "EXISTS (SELECT v FROM e." + typedData.getKey() + " v WHERE v" : (!useAlias ? "e" : alias) 
                + (typedData.getKey().equals("--") ? "" : "." + typedData.getKey())) + " "
                + typedData.getOperator() + " "
                + "(:" + entry.getKey() + ")"
                + (typedData.getEscape()==null ? "" : typedData.getEscape() )
                + (elements ? ")" : "");
            queryString.append(add);
            queryCountString.append(add);
        }
        noAnds = false;
        return noAnds;
    }

    /**
     * Throws IllegalArgumentException for a null key or one that is not an attribute path of the
     * class; with no sorting there is nothing to check.
     */
    private static void checkSortKeys(Metamodel metamodel, Class<?> clazz, TypedDataFilter dataFilter) {
        if (dataFilter.getDataFilter().getSorting() == null) {
            return;
        }
        for (String key : dataFilter.getDataFilter().getSorting().keySet()) {
            if (key == null || !isAttributePath(metamodel, clazz, key.trim())) {
                throw new IllegalArgumentException("Unknown sort attribute: " + key);
            }
        }
    }

    /**
     * Walks a dotted path such as author.name: each part but the last must lead to a managed type,
     * using the element type for collections. getAttribute and managedType throw
     * IllegalArgumentException on an unknown name or an unmanaged type, which turns into false.
     * split with -1 keeps a trailing empty part, so "name." fails.
     */
    private static boolean isAttributePath(Metamodel metamodel, Class<?> clazz, String path) {
        try {
            ManagedType<?> type = metamodel.managedType(clazz);
            String[] parts = path.split("\\.", -1);
            for (int i = 0; i < parts.length; i++) {
                Attribute<?, ?> attribute = type.getAttribute(parts[i]);
                if (i < parts.length - 1) {
                    Class<?> javaType = attribute instanceof PluralAttribute
                            ? ((PluralAttribute<?, ?, ?>) attribute).getElementType().getJavaType()
                            : attribute.getJavaType();
                    type = metamodel.managedType(javaType);
                }
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Get Sort query for filtered results
     * @param dataFilter this represents dataFilter containing sort information
     * @param queryString query to append the sorting to
     * @return string builder object containing sort query data
     */
    private StringBuilder sortQuery(TypedDataFilter dataFilter, StringBuilder queryString) {
        // The first key opens with ORDER BY and the rest follow after commas, in map iteration
        // order. Any direction other than ASC, ignoring case and surrounding spaces, becomes DESC:
        // {name: " asc", id: "x"} gives " ORDER BY e.name ASC, e.id DESC".
        if (dataFilter.getDataFilter().getSorting() != null) {
            String by = " ORDER BY e.";
            for (Map.Entry<String, String> entry : dataFilter.getDataFilter()
                    .getSorting().entrySet()){
                queryString.append(by + entry.getKey() + " "
                        +( entry.getValue().trim().equalsIgnoreCase("ASC") ? "ASC" : "DESC" ));
                by = ", e.";
            }
        }else{
            queryString.append("");
        }
        return queryString;
    }

    /** {@inheritDoc} */
    @Override
    public EntityListPageResult getResult(QueryPhase queryPhase) {
        // Without a cancelable query both queries run directly. Otherwise the DATA phase returns
        // the page with total "-1", the COUNT phase returns an empty list with the total, and any
        // other phase returns both. In each case the query is marked running only around execution
        // and is released in finally, even when execution throws.
        EntityListPageResult list = new EntityListPageResult<>();

        if (jpaCancelableQuery==null) {
            list.setList(query.getResultList());
            list.setTotal(countQuery.getSingleResult().toString());
        }else {
            
            if (queryPhase.equals( QueryPhase.QUERY_TWOPHASE_DATA )) {
                jpaCancelableQuery.setRunning(true);
                try {
                    list.setList(query.getResultList());
                } finally {
                    jpaCancelableQuery.setRunning(false);
                    list.setTotal("-1");
                    
                    jpaCancelableQuery.release();
                }
                
            } else if (queryPhase.equals( QueryPhase.QUERY_TWOPHASE_COUNT )) {
                list.setList(new LinkedList<>());
                jpaCancelableQuery.setRunning(true);
                try {
                    list.setTotal(countQuery.getSingleResult().toString());
                } finally {
                    jpaCancelableQuery.setRunning(false);
                    
                    jpaCancelableQuery.release();
                }
            } else {
                // one phase, cancelable: the page and the total
                jpaCancelableQuery.setRunning(true);
                try {
                    list.setList(query.getResultList());
                    list.setTotal(countQuery.getSingleResult().toString());
                } finally {
                    jpaCancelableQuery.setRunning(false);
                    jpaCancelableQuery.release();
                }
            }
        }

        return list;
    }

    
    /** {@inheritDoc} */
    @Override
    public QueryBuilder setIndexReader(IndexReader indexReader) {
        // nothing to do here
        return this;
    }
}
