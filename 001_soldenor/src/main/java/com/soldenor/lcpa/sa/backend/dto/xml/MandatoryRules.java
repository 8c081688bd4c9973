package com.soldenor.lcpa.sa.backend.dto.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Collects Rule elements in document order. The list is null, not empty, when no Rule element
 * appears.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MandatoryRules")
public class MandatoryRules {

    @XmlElement(name = "Rule")
    protected List<Rule> rule;

    /**
     * Gets the value of the rule property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot, or null if none was set.
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Rule }
     *
     *
     */
    public List<Rule> getRule() {
        return rule;
    }

}
