/*
 * A specification holds a name plus repeated Option and Value elements, and each list collects
 * every occurrence in document order. propOrder fixes the marshalled order as name, then options,
 * then values.
 */
package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One specification of a field: a name with its value(s) or options.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SpecificationType", propOrder = { "name", "option", "value" })
public class SpecificationType {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "Option")
    protected List<OptionType> option;
    // Value is a list, so several values of one specification are all kept rather than the last
    // one overwriting the rest.
    @XmlElement(name = "Value")
    protected List<String> value;

    public String getName() {
        return name;
    }

    public List<OptionType> getOption() {
        return option;
    }

    public List<String> getValue() {
        return value;
    }
}
