/*
 * Maps one row of CONFIDENTIAL_USER to a user id and an organization id, plus phone, fax and
 * mobile numbers, the organization's name and postal address, and the user's name and title. It is
 * a JPA entity with no validation or derived state: each setter stores its argument unchanged,
 * null included, and each getter returns the field as stored. Hibernate's updates list only the
 * changed columns, and Jackson output goes through the filter registered as ConfidentialUser.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The persistent class for the CONFIDENTIAL_USER database table.
 */
@JsonFilter("ConfidentialUser")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_CONFIDENTIAL_USER", allocationSize = 1)
@Table(name = "CONFIDENTIAL_USER")
public class ConfidentialUser extends BaseEntity {

    /**
     * Fixes the Java serialization form; changing it breaks reading instances serialized under the
     * old value.
     */
    private static final long serialVersionUID = 2654793986850143041L;

    /**
     * Boxed, so a row may carry no user id at all; it is a plain column, not a join to a user
     * entity.
     */
    @Column(name = "USER_ID")
    private Long userId;

    /**
     * Also a plain numeric column with no join, so nothing here checks that the organization
     * exists.
     */
    @Column(name = "ORGANIZATION_ID")
    private Long organizationId;

    /**
     * The length 1048576 only shapes generated DDL; the same applies to every string column below.
     */
    @Column(name = "DIVISION", length = 1048576)
    private String division;

    @Column(name = "FAX", length = 1048576)
    private String fax;

    @Column(name = "MOBILE", length = 1048576)
    private String mobile;

    @Column(name = "ORGANIZATION_NAME", length = 1048576)
    private String organizationName;

    @Column(name = "ORGANIZATION_POSTAL_ADDRESS_LINE", length = 1048576)
    private String organizationPostalAddressLine;

    @Column(name = "ORGANIZATION_POSTAL_CITY", length = 1048576)
    private String organizationPostalCity;

    @Column(name = "ORGANIZATION_POSTAL_COUNTRY", length = 1048576)
    private String organizationPostalCountry;

    /**
     * The field is named for a post code, but its column is ORGANIZATION_POSTAL_STATE_CODE, next
     * to ORGANIZATION_POSTAL_STATE below; queries written against the table must use the column
     * name.
     */
    @Column(name = "ORGANIZATION_POSTAL_STATE_CODE", length = 1048576)
    private String organizationPostalPostCode;

    @Column(name = "ORGANIZATION_POSTAL_STATE", length = 1048576)
    private String organizationPostalState;

    @Column(name = "PHONE", length = 1048576)
    private String phone;

    @Column(name = "USER_FIRST_NAME", length = 1048576)
    private String userFirstName;

    @Column(name = "USER_LAST_NAME", length = 1048576)
    private String userLastName;

    @Column(name = "USER_TITLE", length = 1048576)
    private String userTitle;

    /**
     * Returns null when never set. Compare results with equals, because == on two Long objects
     * compares references and only holds by chance for values from -128 to 127, the range
     * Long.valueOf caches; 1000 == 1000 as two boxed Longs is false.
     */
    public Long getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }

    public String getDivision() {
        return division;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOrganizationPostalAddressLine() {
        return organizationPostalAddressLine;
    }

    public void setOrganizationPostalAddressLine(String organizationPostalAddressLine) {
        this.organizationPostalAddressLine = organizationPostalAddressLine;
    }

    public String getOrganizationPostalCity() {
        return organizationPostalCity;
    }

    public void setOrganizationPostalCity(String organizationPostalCity) {
        this.organizationPostalCity = organizationPostalCity;
    }

    public String getOrganizationPostalCountry() {
        return organizationPostalCountry;
    }

    public void setOrganizationPostalCountry(String organizationPostalCountry) {
        this.organizationPostalCountry = organizationPostalCountry;
    }

    public String getOrganizationPostalPostCode() {
        return organizationPostalPostCode;
    }

    public void setOrganizationPostalPostCode(String organizationPostalPostCode) {
        this.organizationPostalPostCode = organizationPostalPostCode;
    }

    public String getOrganizationPostalState() {
        return organizationPostalState;
    }

    public void setOrganizationPostalState(String organizationPostalState) {
        this.organizationPostalState = organizationPostalState;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserTitle() {
        return userTitle;
    }

    public void setUserTitle(String userTitle) {
        this.userTitle = userTitle;
    }


    /**
     * Null when never set; compare with equals for the same boxing reason as getOrganizationId.
     */
    public Long getUserId() {
        return userId;
    }


    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
