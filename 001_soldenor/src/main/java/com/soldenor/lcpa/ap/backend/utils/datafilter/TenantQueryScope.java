/*
 * Builds a JPQL WHERE fragment and its parameter map that limit a query on a project-owned entity
 * to one project id. Each supported entity reaches its project id by its own navigation path from
 * the root alias "e". getPredicateForAlias rewrites the fragment for another alias, and the
 * parameter map is meant to be bound alongside it. Instances are immutable and only come from
 * forEntity.
 */
package com.soldenor.lcpa.ap.backend.utils.datafilter;

import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.DocumentEventLog;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.PackageCollaborator;
import com.soldenor.lcpa.model.entity.lcpa.PackageDistributor;
import com.soldenor.lcpa.model.entity.lcpa.PackageEvent;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageHierarchy;
import com.soldenor.lcpa.model.entity.lcpa.PackageMailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageRegisteredDocument;
import com.soldenor.lcpa.model.entity.lcpa.PackageTransmittal;
import com.soldenor.lcpa.model.entity.lcpa.PackageVersion;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;

import java.util.Collections;
import java.util.Map;

public final class TenantQueryScope {

    public static final String PROJECT_ID_FIELD = "projectId";
    private static final String PROJECT_PARAMETER = "tenantProjectId";

    /**
     * JPQL boolean expression written against the root alias "e".
     */
    private final String predicate;
    private final Map<String, Object> parameters;

    private TenantQueryScope(String predicate, Map<String, Object> parameters) {
        this.predicate = predicate;
        this.parameters = parameters;
    }

    /**
     * Returns null for entity types outside the project-scoped set, so callers get no scope object
     * at all for those.
     */
    public static TenantQueryScope forEntity(Class<?> entityType, String projectId) {
        if (!isArchiveProjectEntity(entityType)) {
            return null;
        }
        // A null or blank project id yields "1 = 0", which matches no rows and has no parameters.
        if (projectId == null || projectId.trim().isEmpty()) {
            return new TenantQueryScope("1 = 0", Collections.emptyMap());
        }

        // Document and DocumentEventLog get "1 = 1" with no parameter, so a non-blank project id
        // does not narrow them.
        if (Document.class.equals(entityType) || DocumentEventLog.class.equals(entityType)) {
            return new TenantQueryScope("1 = 1", Collections.emptyMap());
        }

        String predicate;
        if (Mail.class.equals(entityType) || Packages.class.equals(entityType)) {
            predicate = "e.projectId = :" + PROJECT_PARAMETER;
        } else if (RegisteredDocumentAttachment.class.equals(entityType)) {
            predicate = "e.mail.projectId = :" + PROJECT_PARAMETER;
        } else if (PackageRegisteredDocument.class.equals(entityType)) {
            predicate = "e.version.packages.projectId = :" + PROJECT_PARAMETER;
        } else if (PackageVersion.class.equals(entityType)
                || PackageEvent.class.equals(entityType)
                || PackageFileAttachment.class.equals(entityType)
                || PackageCollaborator.class.equals(entityType)
                || PackageDistributor.class.equals(entityType)
                || PackageMailAttachment.class.equals(entityType)
                || PackageTransmittal.class.equals(entityType)) {
            predicate = "e.packages.projectId = :" + PROJECT_PARAMETER;
        } else if (PackageHierarchy.class.equals(entityType)) {
            // PackageHierarchy is joined to Packages through a correlated EXISTS on packageId,
            // using the fully qualified class name as the entity name.
            predicate = "EXISTS (SELECT packages FROM " + Packages.class.getName()
                    + " packages WHERE packages.packageId = e.packageId AND packages.projectId = :"
                    + PROJECT_PARAMETER + ")";
        } else {
            throw new IllegalArgumentException("No tenant scope registered for " + entityType.getName());
        }

        // The id is stored as given, untrimmed, under the tenantProjectId name that every
        // predicate above uses.
        return new TenantQueryScope(predicate, Collections.singletonMap(PROJECT_PARAMETER, projectId));
    }

    private static boolean isArchiveProjectEntity(Class<?> entityType) {
        return Mail.class.equals(entityType)
                || Packages.class.equals(entityType)
                || Document.class.equals(entityType)
                || DocumentEventLog.class.equals(entityType)
                || RegisteredDocumentAttachment.class.equals(entityType)
                || PackageRegisteredDocument.class.equals(entityType)
                || PackageVersion.class.equals(entityType)
                || PackageEvent.class.equals(entityType)
                || PackageFileAttachment.class.equals(entityType)
                || PackageCollaborator.class.equals(entityType)
                || PackageDistributor.class.equals(entityType)
                || PackageMailAttachment.class.equals(entityType)
                || PackageTransmittal.class.equals(entityType)
                || PackageHierarchy.class.equals(entityType);
    }

    public String getPredicate() {
        return predicate;
    }

    /**
     * Plain text replacement of every "e." in the predicate. For example, alias m turns
     * "e.mail.projectId = :tenantProjectId" into "m.mail.projectId = :tenantProjectId".
     */
    public String getPredicateForAlias(String alias) {
        return predicate.replace("e.", alias + ".");
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * True only when the predicate compares the root's own projectId, which forEntity builds for
     * Mail and Packages given a non-blank id.
     */
    public boolean hasRootProjectIdScope() {
        return ("e." + PROJECT_ID_FIELD + " = :" + PROJECT_PARAMETER).equals(predicate)
                && parameters.containsKey(PROJECT_PARAMETER);
    }

    /**
     * Returns null for the "1 = 0" and "1 = 1" scopes, since their parameter maps are empty.
     */
    public String getProjectId() {
        Object projectId = parameters.get(PROJECT_PARAMETER);
        return projectId == null ? null : projectId.toString();
    }
}
