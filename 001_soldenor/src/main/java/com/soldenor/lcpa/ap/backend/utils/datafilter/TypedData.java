package com.soldenor.lcpa.ap.backend.utils.datafilter;

import java.io.Serializable;
import java.util.Objects;

/**
 * One filter condition: entity field key, typed value and operator. A null operator means the
 * value is raw query text placed after the key (e.g. "is null"). alias names a joined entity
 * instead of the root, escape is appended after the parameter (e.g. " ESCAPE '\'"), and seqNo is
 * the number after "--" in a custom field key.
 */
public class TypedData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private Serializable value;
    private String operator;
    private String alias;
    private String escape;
    private int seqNo;

    public TypedData(String key, Serializable value, String operator) {
        this(key, value, operator, null, null, 0);
    }

    public TypedData(String key, Serializable value, String operator, String alias, String escape, int seqNo) {
        this.key = key;
        this.value = value;
        this.operator = operator;
        this.alias = alias;
        this.escape = escape;
        this.seqNo = seqNo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Serializable getValue() {
        return value;
    }

    public String getOperator() {
        return operator;
    }

    public String getAlias() {
        return alias;
    }

    public String getEscape() {
        return escape;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, operator, alias, escape, seqNo);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TypedData other = (TypedData) obj;
        return seqNo == other.seqNo && Objects.equals(key, other.key) && Objects.equals(value, other.value)
                && Objects.equals(operator, other.operator) && Objects.equals(alias, other.alias)
                && Objects.equals(escape, other.escape);
    }
}
