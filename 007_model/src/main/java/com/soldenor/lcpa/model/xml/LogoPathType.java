package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The logo of a mail sender.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LogoPathType")
public class LogoPathType {
}
