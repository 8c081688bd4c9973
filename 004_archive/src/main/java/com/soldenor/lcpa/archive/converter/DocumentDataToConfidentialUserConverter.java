/*
 * Copies each field of a confidential-user record from its XML type into a new ConfidentialUser
 * entity, one setter per getter, with no conversion, defaults or checks.
 */
package com.soldenor.lcpa.archive.converter;

import com.soldenor.lcpa.model.entity.lcpa.ConfidentialUser;
import com.soldenor.lcpa.model.xml.ConfidentialUserType;

import org.springframework.stereotype.Component;

@Component
public class DocumentDataToConfidentialUserConverter {

    public ConfidentialUser convertDocumentData(ConfidentialUserType documentDataConfidUser) {
        // A fresh entity is built on every call, so the caller owns the result and nothing is
        // shared between calls. A null argument throws NullPointerException on the first getter.
        // Null field values are passed to the setters as they are.
        final ConfidentialUser confidUser = new ConfidentialUser();
        confidUser.setDivision(documentDataConfidUser.getDivision());
        confidUser.setFax(documentDataConfidUser.getFax());
        confidUser.setMobile(documentDataConfidUser.getMobile());
        confidUser.setOrganizationId(documentDataConfidUser.getOrganizationId());
        confidUser.setOrganizationName(documentDataConfidUser.getOrganizationName());
        confidUser.setOrganizationPostalAddressLine(documentDataConfidUser.getOrganizationPostalAddressLine());
        confidUser.setOrganizationPostalCity(documentDataConfidUser.getOrganizationPostalCity());
        confidUser.setOrganizationPostalCountry(documentDataConfidUser.getOrganizationPostalCountry());
        confidUser.setOrganizationPostalPostCode(documentDataConfidUser.getOrganizationPostalPostCode());
        confidUser.setOrganizationPostalState(documentDataConfidUser.getOrganizationPostalState());
        confidUser.setPhone(documentDataConfidUser.getPhone());
        confidUser.setUserFirstName(documentDataConfidUser.getUserFirstName());
        confidUser.setUserLastName(documentDataConfidUser.getUserLastName());
        confidUser.setUserTitle(documentDataConfidUser.getUserTitle());
        confidUser.setUserId(documentDataConfidUser.getUserId());
        return confidUser;
    }
}
