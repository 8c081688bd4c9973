/*
 * Base for services that read and write one entity type through the AR entity manager, the type
 * taken from the subclass's generic superclass when the instance is created. getFiltered hands the
 * filter to a Lucene-backed query builder when the indexing service has an index path for the
 * entity's simple class name and to a JPA query builder otherwise, then may load named collections
 * on each result. The other methods wrap find, persist, merge and remove in transactions and log
 * each change with a compact trace of the calling classes.
 */
package com.soldenor.lcpa.ap.backend.common.service;

import com.soldenor.lcpa.ap.backend.common.EntityListPageResult;
import com.soldenor.lcpa.ap.backend.common.QueryPhase;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexReaderService;
import com.soldenor.lcpa.ap.backend.lucene.LuceneIndexingService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.EntityQueryBuilder;
import com.soldenor.lcpa.ap.backend.utils.datafilter.LuceneQueryBuilder;
import com.soldenor.lcpa.ap.backend.utils.datafilter.QueryBuilder;
import com.soldenor.lcpa.ap.backend.utils.datafilter.TypedDataFilter;
import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public abstract class GenericCRUDService<T extends BaseEntity> {

    /**
     * Only a class whose direct superclass is GenericCRUDService with a concrete type argument can
     * be created; otherwise the cast to ParameterizedType fails during construction.
     */
    @SuppressWarnings("unchecked")
    private Class<T> classType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];

    private Logger logger;

    @Autowired
    EntityManagerHelper entityManagerHelper;

    @Autowired
    LuceneIndexReaderService luceneIndexReaderService;

    @Autowired
    LuceneIndexingService indexingService;

    protected EntityManager getEntityManager() {
        return entityManagerHelper.getEntityManagerAR();
    }

    @Transactional(readOnly = true)
    public EntityListPageResult<T> getFiltered(final TypedDataFilter dictionaryDataFilter, final String[] fetchProps,
            final QueryPhase queryPhase) {
        QueryBuilder queryBuilder = null;
        // Index paths are keyed by simple class name, so entities with the same simple name in
        // different packages share one path.
        if (indexingService.getLucenePath(classType.getSimpleName()) != null) {
            queryBuilder = new LuceneQueryBuilder<T>(getEntityManager(), classType, dictionaryDataFilter)
                    .setIndexReader(luceneIndexReaderService.getIndexReader(
                            indexingService.getLucenePath(classType.getSimpleName())));
        } else {
            queryBuilder = new EntityQueryBuilder(getEntityManager(), classType, dictionaryDataFilter);
        }
        // The phase passes through unchanged, letting the caller ask for one combined query or the
        // data or count half of a two-phase query.
        EntityListPageResult<T> result = queryBuilder.getResult(queryPhase);
        fetchProperties(fetchProps, result);
        return result;
    }

    protected void fetchProperties(final String[] fetchProps, final EntityListPageResult<T> result) {
        // A null fetchProps skips loading altogether.
        if (fetchProps != null) {
            for (T entity : result.getList()) {
                fetchProperty(fetchProps, entity);
            }
        }
    }

    /**
     * For each name, calls the public getter "get" plus the name and then size() on what it
     * returns, which loads a lazy collection while the read-only transaction is open; "Items"
     * calls getItems().size(). Reflection failures are logged and rethrown as
     * IllegalStateException, while a getter returning null raises an uncaught
     * NullPointerException.
     */
    protected void fetchProperty(final String[] fetchProps, Object entity) {
        for (String property : fetchProps) {
            try {
                Method method = entity.getClass().getMethod("get" + property);
                final Object invoke = method.invoke(entity);
                final Method methodSize = invoke.getClass().getMethod("size");
                methodSize.invoke(invoke);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException e) {
                getLogger().error(
                        "unable to fetch property '" + property + "' for class: " + entity.getClass().getName(), e);
                throw new IllegalStateException(
                        "unable to fetch property '" + property + "' for class: " + entity.getClass().getName(), e);
            }
        }
    }

    @Transactional(readOnly = true)
    public EntityListPageResult<T> getFiltered(final TypedDataFilter dictionaryDataFilter,
            final QueryPhase queryPhase) {
        return getFiltered(dictionaryDataFilter, null, queryPhase);
    }


    @Transactional(readOnly = true)
    public List<T> getAll() {
        // The JPQL uses the fully qualified class name and has no paging, so every row of the
        // entity is loaded.
        return getEntityManager().createQuery("SELECT e FROM " + classType.getName() + " e").getResultList();
    }

    /**
     * Has no transaction annotation of its own and takes no lock; returns null when no row has
     * this id.
     */
    public T getById(final Long id) {
        return getEntityManager().find(classType, id, LockModeType.NONE);
    }

    @Transactional
    public boolean create(T entity) {
        getEntityManager().persist(entity);
        // Logged after persist, so it shows whatever id the provider has assigned by then.
        log("Created entity with id: " + entity.getId());
        return true;
    }

    @Transactional
    public boolean update(T entity) {
        final EntityManager em = getEntityManager();
        // The find only checks existence: the passed entity, not findObj, is merged, and false is
        // returned without changes when no row matches.
        T findObj = em.find(classType, entity.getId());
        if (findObj == null) {
            return false;
        }
        em.merge(entity);
        log("Updated entity with id: " + entity.getId());
        return true;
    }

    @Transactional
    public boolean delete(final Long id) {
        final EntityManager em = getEntityManager();
        // remove needs a managed instance, so the entity is looked up first; a missing id returns
        // false.
        T findObj = em.find(classType, id);
        if (findObj == null) {
            return false;
        }
        em.remove(findObj);
        log("Removed entity with id: " + id);
        return true;
    }

    /**
     * Created on first use and named after the type argument's toString, so the name starts with
     * "class " followed by the entity's full class name.
     */
    protected Logger getLogger() {
        if (logger == null) {
            logger = LoggerFactory.getLogger(
                    ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0].toString());
        }
        return logger;
    }

    /**
     * Builds a trail of the caller chain: frames from index 2 skip getStackTrace and log itself,
     * only classes whose name contains ".lcpa." are kept, anything from "$$" on is cut, and the
     * package is dropped, giving entries like [FooService:42].
     */
    private void log(String message) {
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i = 2; i < stackTrace.length; i++) {
            String className = stackTrace[i].getClassName();
            if (className.contains(".lcpa.")) {
                int endIndex = className.contains("$$") ? className.indexOf("$$") : className.length();
                className = className.substring(className.lastIndexOf('.') + 1, endIndex);

                // Collapses repeated frames of one class: after "[A:12]" (length 6) another A is
                // found at index 1, which is not below 6 - 1 - 6 = -1, so it is skipped.
                if ((sb.lastIndexOf(className) == -1) || (sb.lastIndexOf(className) < (sb.length() - className.length() - 6))) {
                    sb.append("[").append(className).append(":").append(stackTrace[i].getLineNumber()).append("]");
                }
            }
        }
        getLogger().info("{} {}", message, sb);
    }
}
