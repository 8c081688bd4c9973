/*
 * Converts the string key/value pairs of a DataFilter into a TypedDataFilter, producing one
 * TypedData per non-empty entry with a field name, a converted value, an operator, an optional
 * join alias, an optional ESCAPE clause and a sequence number. createTypedDataFilter drives the
 * pass. It escapes or wildcards each value, and for keys starting with TYPEDFIELD_ it reads the
 * type from the second underscore part and converts the value in checkKeyType. operatorCheck picks
 * the operator from the key suffix or a % in the value before that suffix is cut off.
 * stripOperator then stores the entry, appending JOIN clauses to the shared filter for dotted JOIN
 * keys.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.model.utils.CustomDateSerializer;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class TypedDataFilterBuilder {

    /**
     * isKeyTyped matches this prefix case-insensitively. Its length also sets how much of a typed
     * key is cut off, together with the type and the underscore after it.
     */
    private static final String TYPEDPREFIX = "TYPEDFIELD_";
    private static final String OPERATOR_EQ_OR_GT = ">=";
    private static final String OPERATOR_EQ_OR_LT = "<=";
    private static final String OPERATOR_LIKE = "LIKE";
    private static final String OPERATOR_EQ = "=";
    private static final String SPLITCHAR = "_";
    /**
     * Separates a field key from a trailing sequence number, as in note--2; stripOperator splits
     * on it.
     */
    public static final String CUSTOM_FIELD_KEY_VAL_SEPARATOR = "--";

    private TypedDataFilterBuilder() {
    }

    public static boolean isKeyTyped(String key) {
        // Upper-casing with the English locale keeps the check independent of the default locale,
        // whose case rules could change letters like i.
        return key.toUpperCase(Locale.ENGLISH).startsWith(TYPEDPREFIX);
    }

    /**
     * retrieve some part of the key
     * i.e. bet-fk-name[0] or int[1]
     *
     * @param key    - filter key with some control info and value
     * @param partNr - part of the key we want to get
     * @return - returns requested or whole key
     */
    public static String getKeyPart(String key, int partNr) {
        // getKeyPart("TYPEDFIELD_INT_count", 1) gives INT; getKeyPart("name", 1) finds only one
        // part and returns name unchanged.
        String[] keyParts = key.split(SPLITCHAR);
        if (keyParts.length <= partNr) {
            return key;
        }
        return keyParts[partNr];
    }

    public static TypedDataFilter createTypedDataFilter(final DataFilter dataFilter, Logger logger) {
        TypedDataFilter typedFilter = new TypedDataFilter();

        typedFilter.setDataFilter(dataFilter);
        typedFilter.setTypedfilter(new HashMap<>());

        // With no filter map the result keeps the DataFilter and an empty typed map, so callers
        // never see a null map.
        if (dataFilter.getFilter() == null) {

            // if original filter was not defined then just return empty TypedDataFilter
            return typedFilter;
        }

        List<String> filtersToRemove = new LinkedList<>();
        Map<String, String> filtersToPut = new HashMap<>();

        for (String filterKey : filtersToRemove) {
            dataFilter.getFilter().remove(filterKey);
        }

        dataFilter.getFilter().putAll(filtersToPut);

        for (Map.Entry<String, String> entry : dataFilter.getFilter().entrySet()) {
            //Filter out empty filters
            if (StringUtils.isEmpty(entry.getValue())) {

                continue;
            }

            String key = entry.getKey();
            // Inserts a backslash before every character in the bracketed set, so a_b becomes a\_b
            // and 50% becomes 50\%.
            String escapedValue = entry.getValue().replaceAll("(?=[]\\[+&_%|!(){}^\"~*?:\\\\-])", "\\\\");
            String escapePostfix = "";

            Serializable value;

            // Only non-typed keys whose value changed under escaping take the escaped value plus
            // an ESCAPE clause. Typed keys always take the else branch, where each * becomes the
            // SQL wildcard %.
            if (!(isKeyTyped(key)) && !entry.getValue().equals(escapedValue)) { // escape
                escapePostfix = " ESCAPE '\\'";
                value = escapedValue;
            } else {
                value = entry.getValue().replace('*', '%');
            }

            // typed key: strip prefix and type, then convert the value
            if (isKeyTyped(key)) {

                String keyType = getKeyPart(key, 1);
                // TYPEDFIELD_LONG_amount_from gives keyType LONG and leaves key as amount_from,
                // with the suffix still on for operatorCheck.
                key = key.substring(TYPEDPREFIX.length() + keyType.length() + 1);

                try {

                    // A NumberFormatException from LONG, INT or BIGDECIMAL drops just this entry;
                    // the remaining entries are still processed.
                    value = checkKeyType(logger, typedFilter, entry, key, value, keyType);

                } catch (java.lang.NumberFormatException e) {
                    continue;
                }
            } else { //non typed simple string

                // Wrapping in % makes a plain value match anywhere in the field, and the % later
                // makes operatorCheck choose LIKE unless a range or null suffix wins.
                value = "%" + value + "%";
            }

            // The operator must be read while the _from/_to/_isnull suffix is still on the key;
            // the next line removes it.
            String operator = operatorCheck(key, value);
            // Keeps only the text before the first underscore, so amount_from becomes amount. A
            // field name with its own underscore is also cut at that point.
            key = getKeyPart(key, 0);

            stripOperator(typedFilter, entry, key, value, escapePostfix, operator);

        }

        return typedFilter;
    }

    /**
     * e.g. [date_from] -> [date] >= value OR [date_to] -> [date] <= value
     */
    private static void stripOperator(TypedDataFilter typedFilter, Map.Entry<String, String> entry, String key, Serializable value,
                                      String escapePostfix, String operator) {

        String[] seqNoSplit = key.split(CUSTOM_FIELD_KEY_VAL_SEPARATOR);
        String[] keySplit = entry.getKey().replaceAll("\\.", "_").split(CUSTOM_FIELD_KEY_VAL_SEPARATOR);
        // The typed map is keyed by the original entry key with dots turned into underscores, so
        // two entries only collide when those keys match.
        String newKey = keySplit[0];

        int seqNo = 0;
        if (seqNoSplit.length == 2) {

            // a key with a sequence number after the separator
            newKey = keySplit[0] + seqNoSplit[1];

            key = seqNoSplit[0];

            // For key note--2 from entry TYPEDFIELD_STRING_note--2, newKey is
            // TYPEDFIELD_STRING_note2, key becomes note and seqNo 2; the part after -- must parse
            // as an int.
            seqNo = Integer.parseInt(seqNoSplit[1]);
        }

        //check if value is from join tables
        if (entry.getKey().contains(".") && key.startsWith("JOIN")) {

            // For TYPEDFIELD_STRING_JOINorders.customer.name the parts are
            // TYPEDFIELD_STRING_JOINorders, customer and name. This relies on the typed form,
            // where the third underscore part of the first segment is JOIN plus the relation.
            String[] split = entry.getKey().split("\\.");

            String[] split2 = split[0].split(SPLITCHAR);
            // Drops the four-letter JOIN marker, leaving orders.
            String noJoinKey = split2[2].substring(4, split2[2].length());

            split[0] = noJoinKey;
            // The root alias is e, and each path segment becomes its own alias. The example
            // appends JOIN e.orders orders JOIN orders.customer customer to any join text earlier
            // entries left on the filter.
            String obName = "e";
            for (int i = 0; i < split.length - 1; i++) {
                //prepare join string as filter
                typedFilter.setJoin((typedFilter.getJoin() == null ? "" : typedFilter.getJoin())
                        + "JOIN " + obName + "." + split[i] + " " + split[i] + " ");
                obName = split[i];
            }

            // The last segment is the compared field, qualified by the last alias (customer in the
            // example).
            typedFilter.getTypedfilter().put(newKey, new TypedData(
                    split[split.length - 1],
                    value,
                    operator,
                    obName,
                    escapePostfix,
                    seqNo));

        } else {

            // Plain keys get no alias; the caller qualifies them against the root entity.
            typedFilter.getTypedfilter().put(newKey, new TypedData(key, value, operator, null, escapePostfix, seqNo));
        }
    }

    private static String operatorCheck(String key, Serializable value) {
        String operator;
        //which operator
        if (key.toUpperCase(Locale.ENGLISH).endsWith("_ISNULL") || key.toUpperCase(Locale.ENGLISH).endsWith("_ISNOTNULL")) {
            // No operator is set for null checks, because the NULL type already put the is null or
            // is not null text into the value.
            operator = null;

        } else if (key.toUpperCase(Locale.ENGLISH).endsWith("_FROM")) {
            operator = OPERATOR_EQ_OR_GT;
        } else if (key.toUpperCase(Locale.ENGLISH).endsWith("_TO")) {
            operator = OPERATOR_EQ_OR_LT;
        } else if (value.toString().contains("%")) {

            // Range suffixes are tested first, so a _from key keeps >= even if its value contains
            // %.
            operator = OPERATOR_LIKE;

        } else {
            operator = OPERATOR_EQ;
        }
        return operator;
    }

    private static Serializable checkKeyType(Logger logger, TypedDataFilter typedFilter, Map.Entry<String, String> entry, String key, Serializable value, String keyType) {
        Serializable result = value;

        // Type names are matched case-sensitively. Unknown types are only logged and keep the
        // incoming value, with * already turned into %.
        switch (keyType) {
            case "ENUM":

                result = enumKeyTypeCase(logger, entry, key, result);

                break;
            case "DATETIME":
                // Parses the raw entry value, not the wildcard-replaced one, using the format
                // shared with date serialization.
                result = LocalDateTime.parse(entry.getValue(), CustomDateSerializer.FORMATTER);

                break;
            case "NULL":
                result = "is null";

                result = nullKeyTypeCase(key, result);

                break;
            case "BOOL":
                result = Boolean.valueOf(entry.getValue());

                break;
            case "LONG":
                result = Long.valueOf(entry.getValue());

                break;
            case "STRING":
                result = "%" + entry.getValue() + "%";
                // Marks the whole filter as DISTINCT, which stays set for every other entry of
                // this filter.
                typedFilter.setDistinct("DISTINCT ");

                break;
            case "INT":
                result = Integer.valueOf(entry.getValue());

                break;
            case "BIGDECIMAL":
                result = new BigDecimal(entry.getValue());

                break;
            case "LIST":
                // LIST values are passed on as the raw string, with no splitting here.
                result = entry.getValue();

                break;
            default:

                if (logger != null) {

                    logger.error("Unsupported typed field filter");
                }

                break;
        }
        return result;
    }

    private static Serializable nullKeyTypeCase(String key, Serializable result) {
        Serializable value = result;
        if (key.toUpperCase(Locale.ENGLISH).endsWith("_ISNOTNULL")) {
            value = "is not null";
        }
        return value;
    }

    private static Serializable enumKeyTypeCase(Logger logger, Map.Entry<String, String> entry, String key, Serializable result) {
        Serializable value = result;
        try {
            // The enum class is named by the text after the key's last underscore. For key
            // status_Role it loads com.soldenor.lcpa.ap.backend.dto.enums.Role, and the entry
            // value must be one of its constant names.
            Class enumClass = Class.forName("com.soldenor.lcpa.ap.backend.dto.enums." + key.substring(key.lastIndexOf('_') + 1, key.length()));
            if (enumClass.isEnum()) {

                // If the class exists but is not an enum, the value stays a string.
                value = Enum.valueOf(enumClass, entry.getValue());

            }

        } catch (ClassNotFoundException e) {
            if (logger != null) {
                logger.error("unable to create enum instance for class: " + key.substring(key.lastIndexOf('_') + 1, key.length()), e);
            }
        }
        return value;
    }
}
