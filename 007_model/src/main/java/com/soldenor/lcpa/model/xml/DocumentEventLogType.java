/*
 * JAXB binding for one document event-log entry; JAXB fills the fields directly, and they are read
 * through getters only.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * One event-log entry of a document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentEventLogType", propOrder = { "event", "eventType", "eventTime", "organization", "user", "revision", "versionNumber" })
public class DocumentEventLogType {
    // propOrder fixes the marshalled element order as Event, EventType, EventTime, Organization,
    // User, Revision, VersionNumber. Each name listed there must match a field.
    @XmlElement(name = "Event")
    protected String event;
    @XmlElement(name = "EventType")
    protected String eventType;
    // XMLGregorianCalendar keeps the parsed fields, including a timezone if the text had one, so
    // callers must convert it to a java.time value themselves.
    @XmlElement(name = "EventTime")
    protected XMLGregorianCalendar eventTime;
    @XmlElement(name = "Organization")
    protected String organization;
    @XmlElement(name = "User")
    protected String user;
    @XmlElement(name = "Revision")
    protected String revision;
    @XmlElement(name = "VersionNumber")
    protected String versionNumber;

    public String getEvent() {
        return event;
    }

    public String getEventType() {
        return eventType;
    }

    public XMLGregorianCalendar getEventTime() {
        return eventTime;
    }

    public String getOrganization() {
        return organization;
    }

    public String getUser() {
        return user;
    }

    public String getRevision() {
        return revision;
    }

    public String getVersionNumber() {
        return versionNumber;
    }
}
