/*
 * JPA entity for the OAUTH_DETAILS table that keeps the settings of one OAuth connection: client
 * key, instance, OAuth instance, last token, certificate details, a lobby flag and a user name.
 * Every string column declares the same large length. lobby and userName have getters but no
 * setters, so with field-based mapping their values come only from rows loaded from the database.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "OAUTH_DETAILS")
@JsonFilter("OAuthDetails")
@DynamicUpdate
@SequenceGenerator(name = "id_Sequence", sequenceName = "ID_SEQ_OAUTH_DETAILS", allocationSize = 1)
public class OAuthDetails extends BaseEntity {

    private static final long serialVersionUID = -9218601243231694327L;

    @Column(name = "CLIENT_KEY", length = 1048576)
    private String clientKey;

    @Column(name = "INSTANCE", length = 1048576)
    private String instance;

    @Column(name = "OAUTH_INSTANCE", length = 1048576)
    private String oAuthInstance;

    /**
     * Holds the token as a plain string; a caller that refreshes it must save the entity again for
     * the change to persist.
     */
    @Column(name = "LAST_TOKEN", length = 1048576)
    private String lastToken;

    @Column(name = "CERTIFICATE_DETAILS", length = 1048576)
    private String certificateDetails;

    /**
     * True when the token came through the lobby login; the certificate details then hold the
     * user name at the top level.
     */
    @Column(name = "LOBBY")
    private Boolean lobby;

    /**
     * Read-only from Java: there is no setter, so new instances keep this null unless the row is
     * loaded from the database.
     */
    @Column(name = "USER_NAME", length = 1048576)
    private String userName;

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getLastToken() {
        return lastToken;
    }

    public void setLastToken(String lastToken) {
        this.lastToken = lastToken;
    }

    /**
     * The lowercase o after "get" lets bean introspection derive the property name oAuthInstance,
     * which matches the field.
     */
    public String getoAuthInstance() {
        return oAuthInstance;
    }

    public void setoAuthInstance(String oAuthInstance) {
        this.oAuthInstance = oAuthInstance;
    }

    public String getCertificateDetails() {
        return certificateDetails;
    }

    public void setCertificateDetails(String certificateDetails) {
        this.certificateDetails = certificateDetails;
    }

    /**
     * Returns a Boolean that is null whenever the column is null, so unboxing it straight to
     * boolean throws a NullPointerException.
     */
    public Boolean getLobby() {
        return lobby;
    }

    public String getUserName() {
        return userName;
    }
}
