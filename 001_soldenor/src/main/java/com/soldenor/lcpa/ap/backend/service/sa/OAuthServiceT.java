/*
 * Reads and writes the single OAuthDetails record through an EntityManager passed in by the
 * caller, so both methods work in the caller's persistence context. Reading tolerates an empty
 * table, and writing updates the row with id 1 or creates a new one.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.model.entity.lcpa.OAuthDetails;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OAuthServiceT {

    @Transactional(readOnly = true)
    public OAuthDetails getCurrentDBOauthDetails(EntityManager entityManager, Logger logger) {
        try {
            // getSingleResult throws NoResultException when the table is empty, which is turned
            // into null below; more than one row raises NonUniqueResultException, which is not
            // caught.
            return entityManager.createQuery("SELECT c FROM OAuthDetails c", OAuthDetails.class)
                    .getSingleResult();
        } catch (NoResultException e) {
            logger.debug("expected - no OAuthDetails in db");
        }
        return null;
    }

    @Transactional
    public void updateOAuthDetails(OAuthDetails oAuthDetails, EntityManager entityManager) {
        // Only id 1 is looked up; when it is absent a new entity is built, and its id is not set
        // here.
        OAuthDetails dbAuthDetails = entityManager.find(OAuthDetails.class, 1L);
        if (dbAuthDetails == null) {
            dbAuthDetails = new OAuthDetails();
        }
        dbAuthDetails.setClientKey(oAuthDetails.getClientKey());
        dbAuthDetails.setInstance(oAuthDetails.getInstance());
        dbAuthDetails.setLastToken(oAuthDetails.getLastToken());
        dbAuthDetails.setoAuthInstance(oAuthDetails.getoAuthInstance());
        dbAuthDetails.setCertificateDetails(oAuthDetails.getCertificateDetails());
        entityManager.merge(dbAuthDetails);
    }
}
