/*
 * JAXB holder for one optional ClosedOutDate element, bound through the field rather than the
 * accessors.
 */
package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClosedOutDetails")
public class ClosedOutDetails {
	
	/**
	 * The element name is set here, so renaming the field does not change the XML. The date stays
	 * null when the element is absent.
	 */
	@XmlElement(name ="ClosedOutDate")
	protected XMLGregorianCalendar closedoutDate;

	public XMLGregorianCalendar getClosedoutDate() {
		return closedoutDate;
	}

	public void setClosedoutDate(XMLGregorianCalendar closedoutDate) {
		this.closedoutDate = closedoutDate;
	}
	
	
}
