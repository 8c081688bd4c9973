/*
 * JAXB binding for integrity-check results: repeated Document child elements plus a TotalResults
 * attribute.
 */
package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntegrityCheckResults")
public class DocumentIntegrityResult {

    /**
     * Each list entry becomes one Document element. The list is null when none are present.
     */
    @XmlElement(name = "Document")
    protected List<DocumentIntegrity> documents;

    /**
     * A primitive long, so a missing attribute reads as zero and the attribute is always written.
     * It is set separately from the documents list and need not equal its size.
     */
    @XmlAttribute(name = "TotalResults")
    protected long totalResults;

    public List<DocumentIntegrity> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentIntegrity> documents) {
        this.documents = documents;
    }

    public long getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(long totalResults) {
        this.totalResults = totalResults;
    }
}
