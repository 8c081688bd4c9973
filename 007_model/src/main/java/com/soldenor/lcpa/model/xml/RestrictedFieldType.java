package com.soldenor.lcpa.model.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A restricted field of a mail and its value: the same elements as a mail form field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedFieldType")
public class RestrictedFieldType extends MailFormFieldType {
}
