package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One mail of an integrity check reply.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailIntegrity")
public class MailIntegrity {
}
