/*
 * Keeps an in-memory, case-insensitive cache of DictionaryValue objects and hands out new ids
 * above the highest id loaded from the database. loadLocalCache fills the cache and sets the id
 * counter; createDictionaryValue then reuses cached entries or creates new ones without calling
 * the entity manager.
 */
package com.soldenor.lcpa.archive.manager;

import com.soldenor.lcpa.model.entity.lcpa.DictionaryValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 *
 * A simple local manager to create DictionaryValue objects.
 *
 * Stores created DictionaryValues in a map, keyed by lower-cased value.
 */
@Service
@Lazy
public class DictValueLocalManager {

    /**
     * Before loadLocalCache, the first created value gets id 0.
     */
    private long dictValueIndex = -1;

    @PersistenceContext(unitName = "persistenceUnitAR")
    private EntityManager entityManager;

    private Map<String, DictionaryValue> cacheMap = Collections.synchronizedMap(new HashMap<>());

    public Map<String, DictionaryValue> getCacheMap() {
        return cacheMap;
    }

    public long getDictValueIndex() {
        return dictValueIndex;
    }

    @Transactional(readOnly = true)
    public long loadLocalCache() {
        // Example: loaded ids 3 and 7 set the index to 7, so the next new value gets id 8. An
        // empty table gives 0.
        List<DictionaryValue> list = entityManager.createQuery("SELECT c FROM DictionaryValue c").getResultList();
        long maxIndexValue = 0;
        for (DictionaryValue dictionaryValue : list) {
            this.cacheMap.put(dictionaryValue.getValue().toLowerCase(), dictionaryValue);
            if (dictionaryValue.getId() > maxIndexValue) {
                maxIndexValue = dictionaryValue.getId();
            }
        }
        this.dictValueIndex = maxIndexValue;
        return this.dictValueIndex;
    }

    @Transactional
    public synchronized DictionaryValue createDictionaryValue(String value) {
        if (this.cacheMap.containsKey(value.toLowerCase())) {
            return this.cacheMap.get(value.toLowerCase());
        }
        DictionaryValue d = new DictionaryValue();
        d.setValue(value);
        d.setId(++this.dictValueIndex);
        this.cacheMap.put(value.toLowerCase(), d);
        return d;
    }

}
