/*
 * JAXB binding for a user's contact record. It holds numeric organization and user ids, free-text
 * personal and organization postal addresses, phone numbers, name and title. All values are bound
 * through private fields; the getters and setters exist only for Java callers.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML type name is User rather than the class name. Field access means JAXB ignores these
 * accessors, so any logic added to them will not run during marshalling or unmarshalling. With no
 * propOrder given, the annotations do not fix the order of output elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User")
public class ConfidentialUserType {

    /**
     * Organization ID.
     */
    @XmlElement(name = "OrganizationId")
    private Long organizationId;

    /**
     * This element returns the user identifier.
     */
    @XmlElement(name = "UserId")
    private Long userId;

    /**
     * Company Division this User belongs to.
     */
    @XmlElement(name = "Division")
    private String division;

    /**
     * Fax number.
     */
    @XmlElement(name = "Fax")
    private String fax;

    /**
     * Mobile number.
     */
    @XmlElement(name = "Mobile")
    private String mobile;

    /**
     * Organization Name.
     */
    @XmlElement(name = "OrganizationName")
    private String organizationName;

    /**
     * AddressLine For Postal Address.
     */
    @XmlElement(name = "OrganizationPostalAddressLine")
    private String organizationPostalAddressLine;

    /**
     * City for Postal Address.
     */
    @XmlElement(name = "OrganizationPostalCity")
    private String organizationPostalCity;

    /**
     * Country for Postal Address.
     */
    @XmlElement(name = "OrganizationPostalCountry")
    private String organizationPostalCountry;

    /**
     * PostCode for Postal Address.
     */
    @XmlElement(name = "OrganizationPostalPostCode")
    private String organizationPostalPostCode;

    /**
     * State for Postal Address.
     */
    @XmlElement(name = "OrganizationPostalState")
    private String organizationPostalState;

    /**
     * Phone Number.
     */
    @XmlElement(name = "Phone")
    private String phone;

    /**
     * Position ( for eg: Project Coordinator).
     */
    @XmlElement(name = "Position")
    private String position;

    /**
     * AddressLine For Postal Address.
     */
    @XmlElement(name = "PostalAddressLine")
    private String postalAddressLine;

    /**
     * City for Postal Address.
     */
    @XmlElement(name = "PostalCity")
    private String postalCity;

    /**
     * Country for Postal Address.
     */
    @XmlElement(name = "PostalCountry")
    private String postalCountry;

    /**
     * PostCode for Postal Address.
     */
    @XmlElement(name = "PostalPostCode")
    private String postalPostCode;

    /**
     * State for Postal Address.
     */
    @XmlElement(name = "PostalState")
    private String postalState;

    /**
     * User's First Name.
     */
    @XmlElement(name = "UserFirstName")
    private String userFirstName;

    /**
     * User's Last Name.
     */
    @XmlElement(name = "UserLastName")
    private String userLastName;

    /**
     * User's Title(Mr./Mrs./Dr..etc).
     */
    @XmlElement(name = "UserTitle")
    private String userTitle;

    /**
     * organizationId and userId are boxed Long values, so a missing element leaves them null
     * rather than zero. Unboxing such a value into a long throws NullPointerException.
     */
    public Long getOrganizationId() {
        return this.organizationId;
    }

    /**
     * The setter stores the value as given, with no check on its range or on whether it is null.
     */
    public void setOrganizationId(final Long organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Division, like the other text fields, is free text that JAXB reads from the element of the
     * same name, with no validation.
     */
    public String getDivision() {
        return this.division;
    }

    public void setDivision(final String division) {
        this.division = division;
    }

    /**
     * Fax, mobile and phone are kept as strings, so leading zeros and plus signs survive. No
     * number format is checked anywhere here.
     */
    public String getFax() {
        return this.fax;
    }

    public void setFax(final String fax) {
        this.fax = fax;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    /**
     * The organization name and the organization postal parts describe the user's organization,
     * not the user.
     */
    public String getOrganizationName() {
        return this.organizationName;
    }

    public void setOrganizationName(final String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * The four organization postal parts mirror the four personal postal parts further down. Each
     * pair needs its own distinct element name, or JAXB could not tell them apart.
     */
    public String getOrganizationPostalAddressLine() {
        return this.organizationPostalAddressLine;
    }

    public void setOrganizationPostalAddressLine(final String organizationPostalAddressLine) {
        this.organizationPostalAddressLine = organizationPostalAddressLine;
    }

    public String getOrganizationPostalCity() {
        return this.organizationPostalCity;
    }

    public void setOrganizationPostalCity(final String organizationPostalCity) {
        this.organizationPostalCity = organizationPostalCity;
    }

    public String getOrganizationPostalCountry() {
        return this.organizationPostalCountry;
    }

    public void setOrganizationPostalCountry(final String organizationPostalCountry) {
        this.organizationPostalCountry = organizationPostalCountry;
    }

    public String getOrganizationPostalPostCode() {
        return this.organizationPostalPostCode;
    }

    public void setOrganizationPostalPostCode(final String organizationPostalPostCode) {
        this.organizationPostalPostCode = organizationPostalPostCode;
    }

    /**
     * The state is free text, and it is null when the OrganizationPostalState element is absent.
     */
    public String getOrganizationPostalState() {
        return this.organizationPostalState;
    }

    public void setOrganizationPostalState(final String organizationPostalState) {
        this.organizationPostalState = organizationPostalState;
    }

    /**
     * There is no landline and mobile pairing rule; either, both or neither may be present.
     */
    public String getPhone() {
        return this.phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    /**
     * Position holds a role title as free text, set independently of the organization fields.
     */
    public String getPosition() {
        return this.position;
    }

    public void setPosition(final String position) {
        this.position = position;
    }

    /**
     * The personal postal address parts are separate from the organization address, and a record
     * may carry either, both or neither.
     */
    public String getPostalAddressLine() {
        return this.postalAddressLine;
    }

    public void setPostalAddressLine(final String postalAddressLine) {
        this.postalAddressLine = postalAddressLine;
    }

    public String getPostalCity() {
        return this.postalCity;
    }

    public void setPostalCity(final String postalCity) {
        this.postalCity = postalCity;
    }

    public String getPostalCountry() {
        return this.postalCountry;
    }

    public void setPostalCountry(final String postalCountry) {
        this.postalCountry = postalCountry;
    }

    public String getPostalPostCode() {
        return this.postalPostCode;
    }

    public void setPostalPostCode(final String postalPostCode) {
        this.postalPostCode = postalPostCode;
    }

    /**
     * This is the last of the personal postal parts; each part is set on its own, so a partial
     * address is possible.
     */
    public String getPostalState() {
        return this.postalState;
    }

    public void setPostalState(final String postalState) {
        this.postalState = postalState;
    }

    /**
     * First and last name are kept separately; nothing here joins them into a display name.
     */
    public String getUserFirstName() {
        return this.userFirstName;
    }

    public void setUserFirstName(final String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return this.userLastName;
    }

    public void setUserLastName(final String userLastName) {
        this.userLastName = userLastName;
    }

    /**
     * The title is free text stored as given, not restricted to a fixed list.
     */
    public String getUserTitle() {
        return this.userTitle;
    }

    public void setUserTitle(final String userTitle) {
        this.userTitle = userTitle;
    }

    /**
     * The user id is declared second among the fields but its accessors come last; the field
     * declaration order is what JAXB sees.
     */
    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

}
