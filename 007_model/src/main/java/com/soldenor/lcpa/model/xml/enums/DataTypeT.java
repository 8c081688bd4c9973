/*
 * Lists the value kinds a schema field can hold, with the constant name itself as the XML text.
 */
package com.soldenor.lcpa.model.xml.enums;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DataTypeT")
@XmlEnum
public enum DataTypeT {

    STRING,
    BOOLEAN,
    RATIO,
    INTEGER,
    DOUBLE,
    LONG,
    DATE,
    COMPLEX;

    public String value() {
        return name();
    }

    /**
     * Because valueOf is used, text such as "string" throws IllegalArgumentException.
     */
    public static DataTypeT fromValue(String v) {
        return valueOf(v);
    }

}
