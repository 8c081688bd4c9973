package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wraps a list of "CDEventLog" items.
 * 
 * <p>
 * Java class for SearchEventLogResultsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SearchEventLogResultsType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="CDEventLog" type="{}DocumentEventLogType" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchEventLogResultsType")
public class SearchEventLogResultsType {

    /**
     * Each CDEventLog child maps to one DocumentEventLogType entry, in document order. With none,
     * the field stays null.
     */
    @XmlElement(name = "CDEventLog")
    protected List<DocumentEventLogType> events;       
    
    public List<DocumentEventLogType> getEvents() {
		return events;
	}

	/**
	 * Stores the given list by reference, not a copy.
	 */
	public void setEvents(List<DocumentEventLogType> events) {
		this.events = events;
	}

}
