/*
 * JAXB binding for a link carried as an href attribute rather than a child element.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A link to a resource of the instance.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Link")
public class Link {
    /**
     * A null href is left out when marshalling, since JAXB writes no attribute for null.
     */
    @XmlAttribute(name = "href")
    protected String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
