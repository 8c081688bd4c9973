/*
 * Checks filter keys, join aliases and sort keys against entity fields found by reflection, and
 * throws IllegalArgumentException for any name that does not resolve. Join text is parsed into an
 * alias-to-class map with the root alias "e". Each key is then walked field by field from its
 * owning class, and collection and map fields step into their element or value types. For Mail
 * only, some search-index field names are let through or renamed to entity fields.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.model.entity.lcpa.BaseEntity;
import com.soldenor.lcpa.model.entity.lcpa.Mail;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Validates filter and sort keys against the entity model before they are embedded in JPQL.
 */
final class QueryIdentifierValidator {

    /**
     * Keys are search-index names for Mail and values are the entity field names they are
     * rewritten to by normalizeForEntityQuery.
     */
    private static final Map<String, String> MAIL_LUCENE_TO_ENTITY_FIELDS = Map.of(
            "attribute1", "attribute1TypeNames",
            "attribute2", "attribute2TypeNames",
            "attribute3", "attribute3TypeNames",
            "attribute4", "attribute4TypeNames"
    );

    /**
     * matches() needs the whole key to be one of the two prefixes followed by at least one Unicode
     * letter or digit.
     */
    private static final Pattern MAIL_DYNAMIC_LUCENE_FIELD = Pattern.compile(
            "(?:mailFormFieldsSchema|restrictedFieldsSchema)[\\p{L}\\p{N}]+");

    private QueryIdentifierValidator() {
    }

    /**
     * Rewrites keys in place, and only for Mail filters without an alias. For example, attribute2
     * becomes attribute2TypeNames, and keys not in the map are kept as they are.
     */
    static void normalizeForEntityQuery(TypedDataFilter dataFilter, Class<? extends BaseEntity> entityType) {
        if (!Mail.class.equals(entityType)) {
            return;
        }

        for (TypedData typedData : dataFilter.getTypedfilter().values()) {
            if (typedData.getAlias() != null && !typedData.getAlias().isBlank()) {
                continue;
            }
            typedData.setKey(MAIL_LUCENE_TO_ENTITY_FIELDS.getOrDefault(typedData.getKey(), typedData.getKey()));
        }
    }

    static void validate(TypedDataFilter dataFilter, Class<? extends BaseEntity> entityType,
            boolean allowKeyword) {
        Map<String, Class<?>> aliases = resolveAliases(dataFilter.getJoin(), entityType);

        for (TypedData typedData : dataFilter.getTypedfilter().values()) {
            // With allowKeyword, unaliased Mail index keys (notesContent, attribute1 to attribute4
            // and the dynamic-schema names) skip entity lookup.
            if (allowKeyword && isAllowedMailLuceneField(entityType, typedData)) {
                continue;
            }

            Class<?> owner = typedData.getAlias() != null && !typedData.getAlias().isBlank()
                    ? aliases.get(typedData.getAlias())
                    : entityType;
            // An alias missing from the join map gives a null owner and is rejected, as is the key
            // "--". A plain "keyword" key with a null alias is skipped when allowKeyword is set.
            if (owner == null || "--".equals(typedData.getKey())
                    || (allowKeyword && "keyword".equals(typedData.getKey()) && typedData.getAlias() == null)) {
                if (allowKeyword && "keyword".equals(typedData.getKey()) && typedData.getAlias() == null) {
                    continue;
                }
                throw new IllegalArgumentException("Unknown query field");
            }
            validatePath(owner, typedData.getKey());
        }

        // Sort keys take no alias and are always resolved from the root entity type.
        if (dataFilter.getDataFilter().getSorting() != null) {
            for (String sortField : dataFilter.getDataFilter().getSorting().keySet()) {
                validatePath(entityType, sortField);
            }
        }
    }

    private static boolean isAllowedMailLuceneField(Class<? extends BaseEntity> entityType, TypedData typedData) {
        if (!Mail.class.equals(entityType) || (typedData.getAlias() != null && !typedData.getAlias().isBlank())) {
            return false;
        }

        String key = typedData.getKey();
        return key != null && ("notesContent".equals(key)
                || MAIL_LUCENE_TO_ENTITY_FIELDS.containsKey(key)
                || MAIL_DYNAMIC_LUCENE_FIELD.matcher(key).matches());
    }

    /**
     * Expects repeated "JOIN parent.path alias" triples. For example, "JOIN e.version v JOIN
     * v.packages p" maps v to the type of version and p to the type of v's packages field.
     */
    private static Map<String, Class<?>> resolveAliases(String joins, Class<?> entityType) {
        Map<String, Class<?>> aliases = new HashMap<>();
        aliases.put("e", entityType);
        if (joins == null || joins.isBlank()) {
            return aliases;
        }

        // After splitting on whitespace the token count must be a multiple of three, or the join
        // is rejected.
        String[] joinParts = joins.trim().split("\\s+");
        if (joinParts.length % 3 != 0) {
            throw new IllegalArgumentException("Invalid query join");
        }

        for (int i = 0; i < joinParts.length; i += 3) {
            if (!"JOIN".equals(joinParts[i])) {
                throw new IllegalArgumentException("Invalid query join");
            }

            // Only the first dot splits, so "e.version.packages" gives parent "e" and path
            // "version.packages". Reusing an alias, including "e", is rejected.
            String[] pathParts = joinParts[i + 1].split("\\.", 2);
            if (pathParts.length != 2 || aliases.containsKey(joinParts[i + 2])) {
                throw new IllegalArgumentException("Invalid query join");
            }

            // An alias that has not been defined by an earlier triple gives null here, and
            // resolvePath then throws.
            Class<?> parent = aliases.get(pathParts[0]);
            aliases.put(joinParts[i + 2], resolvePath(parent, pathParts[1]));
        }

        return aliases;
    }

    private static void validatePath(Class<?> owner, String path) {
        resolvePath(owner, path);
    }

    private static Class<?> resolvePath(Class<?> owner, String path) {
        if (owner == null || path == null || path.isBlank()) {
            throw new IllegalArgumentException("Unknown query field");
        }

        Class<?> current = owner;
        for (String segment : path.split("\\.")) {
            Field field = findField(current, segment);
            if (field == null) {
                throw new IllegalArgumentException("Unknown query field");
            }
            current = fieldType(field);
        }
        return current;
    }

    /**
     * Climbs the superclass chain so fields inherited from parent classes are found, and returns
     * null once Object's parent is passed.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The next path segment is looked up on this returned type, so a Map uses its value type and a
     * Collection its element type. Wildcard or type-variable arguments are not Class instances and
     * are rejected.
     */
    private static Class<?> fieldType(Field field) {
        Type genericType = field.getGenericType();
        if (Map.class.isAssignableFrom(field.getType())) {
            if (genericType instanceof ParameterizedType parameterizedType
                    && parameterizedType.getActualTypeArguments()[1] instanceof Class<?> valueType) {
                return valueType;
            }
            throw new IllegalArgumentException("Unsupported query map field");
        }

        if (Collection.class.isAssignableFrom(field.getType())) {
            if (genericType instanceof ParameterizedType parameterizedType
                    && parameterizedType.getActualTypeArguments()[0] instanceof Class<?> elementType) {
                return elementType;
            }
            throw new IllegalArgumentException("Unsupported query collection field");
        }

        return field.getType();
    }
}
