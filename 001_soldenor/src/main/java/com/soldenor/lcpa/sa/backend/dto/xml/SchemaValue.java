package com.soldenor.lcpa.sa.backend.dto.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One predefined value of a schema field, listed in SchemaValues. Its content is not read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaValue")
public class SchemaValue {
}
