/*
 * Holds the project name, a postal address, and the path of a logo as one MAIL_PROJECT_DETAILS
 * row. The address is split into three lines plus city, state, post code and country. Every field
 * is an optional string with a plain getter and setter and no validation. With dynamic updates,
 * changing only the logo path rewrites only that column. JSON output goes through the filter
 * registered as "MailProjectDetails".
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Project name, address and logo shown on mails. Rows are shared between mails.
 */
@JsonFilter("MailProjectDetails")
@DynamicUpdate
@Entity
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_MAIL_PROJECT_DETAILS", allocationSize = 1)
@Table(name = "MAIL_PROJECT_DETAILS")
public class MailProjectDetails extends BaseEntity {

    private static final long serialVersionUID = 3806409658264004539L;

    /**
     * Each column is declared with a length of 1048576, which only shapes a generated schema; the
     * setters themselves accept any length.
     */
    @Column(length = 1048576) private String name;
    /**
     * The address lines are independent columns, so code that joins them must handle any that are
     * null.
     */
    @Column(length = 1048576) private String address1;
    @Column(length = 1048576) private String address2;
    @Column(length = 1048576) private String address3;
    @Column(length = 1048576) private String city;
    @Column(length = 1048576) private String country;
    @Column(length = 1048576) private String postCode;
    @Column(length = 1048576) private String state;
    /**
     * Stores a path string only; the logo file itself is not held in this entity.
     */
    @Column(length = 1048576) private String logoPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }
}
