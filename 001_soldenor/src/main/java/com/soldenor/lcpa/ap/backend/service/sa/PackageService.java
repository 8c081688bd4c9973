/*
 * Data-access operations for Packages and FieldType records, each run through the entity manager
 * inherited from GenericCRUDService inside its own transaction, most of them read-only. The
 * queries are JPQL except one native statement that alters the field-type column definition.
 * Results come back as sets, a detached entity, or numbers with fallbacks for empty tables.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * CRUD service for Package entity
 */
@Service
public class PackageService extends GenericCRUDService<Packages> {

    @Transactional(readOnly = true)
    public long getPackageCount() {
        // COUNT in JPQL yields a Long, hence the cast; an empty table gives 0.
        return (Long) this.getEntityManager().createQuery("SELECT COUNT(c.id) FROM Packages c").getSingleResult();
    }

    @Transactional(readOnly = true)
    public Set<Packages> getByPackageNumber(String packageNo) {

        // Returns an empty set when nothing matches; duplicate rows collapse according to the
        // equals and hashCode of Packages.
        return new HashSet<Packages>(this.getEntityManager().createQuery("SELECT p FROM Packages p "
                + "WHERE p.packageNumber = :packageNo", Packages.class).setParameter("packageNo", packageNo).getResultList());
    }

    @Transactional
    public void addPackageFieldTypeEnum() {
        try {
            this.getEntityManager().createNativeQuery("ALTER TABLE ARCHIVE.FIELD_TYPE ALTER COLUMN FIELDTYPECLASS "
                    + "ENUM('DOC_LABEL', 'MAILFORMFIELD', 'MAIL_LABEL', 'PROJECTFIELD_TYPE', 'RESTRICTEDFIELD', "
                    + "'PACKAGE_PROJECTFIELD_TYPE');").executeUpdate();
        } catch (RuntimeException e) {
            // The exception is printed and not rethrown, so the caller gets no sign of whether the
            // column definition changed.
            e.printStackTrace();
        }
    }


    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Set<FieldType> getDocModifiedFields() {
        Set<FieldType> result = new HashSet<>();

        this.getEntityManager().createQuery("SELECT c FROM FieldType c "
                + "WHERE identifier LIKE '%" + FieldTypeClass.DOC_LABEL.getName() + "%' ", FieldType.class).getResultList().forEach(v -> {
                    // replaceFirst reads the class name as a regular expression and removes only
                    // its first occurrence; the change is made on the loaded entity objects
                    // themselves.
                    v.setIdentifier(v.getIdentifier().replaceFirst(FieldTypeClass.DOC_LABEL.getName(), ""));
                    result.add(v);
                });

        return result;

    }

    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public Set<FieldType> getPackageProjectFields() {
        Set<FieldType> result = new HashSet<>();

        this.getEntityManager().createQuery("SELECT c FROM FieldType c where fieldTypeClass LIKE '%"
                + FieldTypeClass.PACKAGE_PROJECTFIELD_TYPE.getName() + "%' ", FieldType.class).getResultList().forEach(v -> {
                    result.add(v);
                });

        return result;

    }

    @Transactional(readOnly = true)
    public Packages getByIdForIndexing(long id) {
        Packages packages = null;
        // Reading a list instead of calling getSingleResult returns null rather than throwing when
        // the id is missing.
        List<Packages> result = this.getEntityManager().createQuery(
                "SELECT c FROM Packages c WHERE c.id = :id", Packages.class).setParameter("id", id).getResultList();
        if (result != null && !result.isEmpty()) {
            packages = result.get(0);
        }
        if (packages != null) {
            // After detaching, later changes to the returned object are not tracked by this
            // persistence context.
            this.getEntityManager().detach(packages);
        }
        return packages;
    }

    @Transactional(readOnly = true)
    public long getMaxPackageId() {
        Long maxPackageId = (Long) this.getEntityManager().createQuery("SELECT MAX(c.id) FROM Packages c").getSingleResult();
        // MAX over an empty table is null, which is reported as -1.
        return maxPackageId == null ? -1L : maxPackageId.longValue();
    }

}
