/*
 * Gives Spring beans access to two JPA entity managers injected for the persistence units
 * persistenceUnitAR and persistenceUnitINFO. Only the AR manager has a setter, so it alone can be
 * replaced after injection.
 */
package com.soldenor.lcpa.ap.backend.common.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Component;

@Component
public class EntityManagerHelper {
    @PersistenceContext(unitName = "persistenceUnitAR")
    protected EntityManager entityManagerAR;

    @PersistenceContext(unitName = "persistenceUnitINFO")
    protected EntityManager entityManagerINFO;


    public EntityManager getEntityManagerAR() {
        return entityManagerAR;
    }

    public EntityManager getEntityManagerINFO() { return entityManagerINFO; }

    public void setEntityManagerAR(final EntityManager entityManagerAR) {
        this.entityManagerAR = entityManagerAR;
    }
}
