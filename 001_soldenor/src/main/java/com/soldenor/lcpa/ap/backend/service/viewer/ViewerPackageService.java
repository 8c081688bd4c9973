/*
 * Read-side queries for a package viewer: it loads Packages, Documents, mails and lookup values
 * through the inherited entity manager, forcing lazy collections inside read-only transactions so
 * callers can use them afterwards. setResult turns a mixed list of Packages and total-size markers
 * into a PackagesResult for paging. It deduplicates by id, drops children whose parent is also
 * listed, and marks leaves with one batched query. fetchAncestorForPackages and getTransmittedMail
 * reshape such mixed lists and carry no transaction annotation of their own.
 */
package com.soldenor.lcpa.ap.backend.service.viewer;

import com.soldenor.lcpa.ap.backend.common.service.GenericCRUDService;
import com.soldenor.lcpa.ap.backend.service.sa.PackageService;
import com.soldenor.lcpa.ap.backend.utils.datafilter.DataFilter;
import com.soldenor.lcpa.model.dto.PackageTransmitted;
import com.soldenor.lcpa.model.dto.PackagesLeafMetadata;
import com.soldenor.lcpa.model.dto.PackagesResult;
import com.soldenor.lcpa.model.entity.lcpa.Document;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageTransmittal;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ViewerPackageService extends GenericCRUDService<Packages> {

    @Autowired
    PackageService packageService;

    @Transactional(readOnly = true)
    public Document getByIdWithConfidential(Long id) {
        // Returns null when no Document has this id; the three size() calls below load its lazy
        // collections while the transaction is open.
        Document res = getEntityManager().find(Document.class, id);
        if (res == null) {
            return null;
        }

        if (res.getConfidentialUserAccessList() != null) {
            res.getConfidentialUserAccessList().size();
        }

        if (res.getContractNumber() != null) {
            res.getContractNumber().size();
        }
        if (res.getPackageNumber() != null) {
            res.getPackageNumber().size();
        }
        return res;
    }

    @Transactional(readOnly = true)
    public Packages getPackageByPackageId(String packageId){

        // getSingleResult throws NoResultException when no package has this packageId and
        // NonUniqueResultException when several do.
        return getEntityManager().createQuery("SELECT p FROM Packages p WHERE p.packageId = :packageId", Packages.class).setParameter("packageId", packageId).getSingleResult();
    }

    @Transactional(readOnly = true)
    public List<Packages> getPackageByMailIdId(String mailId){

        // The mail id is parsed with Long.valueOf, so a non-numeric string throws
        // NumberFormatException; the result has one entry per matching attachment row.
        return getEntityManager().createQuery("SELECT p.packages FROM PackageMailAttachment p WHERE p.mail.id = :mailId", Packages.class).setParameter("mailId", Long.valueOf(mailId)).getResultList();
    }

    @Transactional(readOnly = true)
    public List<Packages> getPackageTransmittalByMailIdId(String mailId){

        // Same as the attachment lookup, but follows PackageTransmittal rows.
        return getEntityManager().createQuery("SELECT p.packages FROM PackageTransmittal p WHERE p.mail.id = :mailId", Packages.class).setParameter("mailId", Long.valueOf(mailId)).getResultList();
    }

    @Transactional(readOnly = true)
    public List<Packages> getByPackageNumber(String packageNumber) {
        // The list is copied so it can be sorted in place; packages come out by id descending,
        // e.g. ids 3, 7, 5 become 7, 5, 3.
        List<Packages> packages = new ArrayList<>(packageService.getByPackageNumber(packageNumber));
        packages.sort((p1, p2) -> Long.compare(p2.getId(), p1.getId()));
        packages.forEach(this::initializePackageMetadata);
        return packages;
    }
    /**
     * It calls size() on six collections so they are loaded while the caller's read-only
     * transaction is still open.
     */
    private void initializePackageMetadata(Packages packages) {
        if (packages.getProjectFields() != null) {
            packages.getProjectFields().size();
        }
        if (packages.getPackageCollaborators() != null) {
            packages.getPackageCollaborators().size();
        }
        if (packages.getPackageDistributors() != null) {
            packages.getPackageDistributors().size();
        }
        if (packages.getAdministrators() != null) {
            packages.getAdministrators().size();
        }
        if (packages.getEditors() != null) {
            packages.getEditors().size();
        }
        if (packages.getDistributors() != null) {
            packages.getDistributors().size();
        }
    }

    /**
     * This replaces in place each non-root package that has a hierarchy with its top parent,
     * fetched by packageId. The list must be modifiable; non-Packages entries and root packages
     * stay as they are.
     */
    public void fetchAncestorForPackages(List<Object> packages ){
        for (int i =0 ; i<packages.size();i++){
            Object pack = packages.get(i);
            if(pack instanceof  Packages){
                if (!((Packages) pack).getRoot()){
                    Packages packageObject = (Packages) pack;
                    if (packageObject.getPackageHierarchy() !=null) {
                        String superParentId = packageObject.getPackageHierarchy().getTopParentPackageId();
                        Packages newPackage = getPackageByPackageId(superParentId);
                        // Removing then inserting at i keeps the list length and the position, so
                        // the index loop moves on to the next original entry.
                        packages.remove(pack);
                        packages.add(i, newPackage);
                    }
                }
            }

        }

    }

    /**
     * This builds one PackageTransmitted per PackageTransmittal entry whose mail has at least one
     * attachment. It holds the mail id as text, the mail number and the attachments as children;
     * other entries are skipped.
     */
    public List<PackageTransmitted> getTransmittedMail(List<Object> transmittedMails){
        List<PackageTransmitted> transmitteds = new ArrayList<>();
        for (int i = 0 ; i< transmittedMails.size() ; i++){
            PackageTransmitted packageTransmitted = new PackageTransmitted();
            Object transmittedMail = transmittedMails.get(i);
            if(transmittedMail instanceof  PackageTransmittal){
                Mail mail = ((PackageTransmittal) transmittedMail).getMail();

                if(mail.getMailAttachments().size()!= 0){
                    mail.getMailAttachments().forEach(mailAttachment -> {
                        // This reads each attachment's mail so it is loaded before the attachments
                        // are handed out as children.
                        if(mailAttachment.getMail() !=null){

                            mailAttachment.getMail().getId();
                        }
                    });
                    packageTransmitted.setId(mail.getId().toString());
                    packageTransmitted.setTransmittedNumber(mail.getMailNo());
                    packageTransmitted.setChildren(mail.getMailAttachments().stream().toList());
                    transmitteds.add(packageTransmitted);
                }

            }

        }
        return transmitteds;
    }

    @Transactional(readOnly = true)
    public PackagesResult setResult(List<Object> packages , DataFilter dataFilter){
        PackagesResult res = new PackagesResult();
        List<PackagesLeafMetadata> leafs  = new ArrayList<>();
        List<Object> packageList = new ArrayList<>();
        // This stays 0 when no size marker is present, which makes hasMore false below.
        int size = 0;
        // A package is merged by its id: an ancestor fetched for a child is another instance of
        // the same row.
        Set<Object> seen = new HashSet<>();
        // A repeated size marker is dropped too, since non-package entries are deduplicated by
        // equality.
        List<Object> distinctPackages = packages.stream()
                .filter(pack -> seen.add(pack instanceof Packages ? ((Packages) pack).getId() : pack)).toList();
        for (Object pack : distinctPackages){
            if (!(pack instanceof  Packages)){
                // non-package entries carry the total size, "-1" meaning unknown
                if (pack.toString().equalsIgnoreCase("-1")) {
                    continue;
                }else{
                    // Any marker other than "-1" must be numeric, or parseInt throws
                    // NumberFormatException.
                    size = Integer.parseInt(pack.toString());
                    res.setTotalSize(size);
                }

            }else{
                if(((Packages) pack).getPackageHierarchy()==null) {
                    packageList.add(pack);
                }else{
                    // keep a child only when its parent is not among the packages
                    Object obj = packages.stream().filter(candidate -> candidate instanceof  Packages  && ((Packages) candidate).getPackageId().equalsIgnoreCase(((Packages) pack).getPackageHierarchy().getParentPackageId())).findFirst().orElse(null);
                    if (obj == null){
                        packageList.add(pack);
                    }
                }

            }
        }
        // One query finds which of the kept packages have children; it replaces a separate lookup
        // for each package.
        Set<String> packageIdsWithChildren = getPackageIdsWithChildren(packageList);

        for (Object pack : packageList){
            if (pack instanceof Packages packageObject) {
                PackagesLeafMetadata leaf = new PackagesLeafMetadata();
                leaf.setKey(packageObject.getId());
                // A package counts as a leaf when no stored package names its packageId as parent.
                leaf.setLeaf(!packageIdsWithChildren.contains(packageObject.getPackageId()));
                leafs.add(leaf);
            }
        }

        res.setData(packageList);

        // Example: page 2, count 20, size 45 gives 40 < 45, so hasMore is true; page 3 gives 60 >=
        // 45, so it is false.
        if (dataFilter.getPage() * dataFilter.getCount() >= size){
            res.setHasMore(false);
        }else{
            res.setHasMore(true);
        }
        res.setMetadata(leafs);
        return  res;
    }

    private Set<String> getPackageIdsWithChildren(List<Object> packageList) {
        List<String> packageIds = packageList.stream()
                .filter(Packages.class::isInstance)
                .map(Packages.class::cast)
                .map(Packages::getPackageId)
                .filter(Objects::nonNull)
                .toList();

        // With no ids, this returns early and never runs a query with an empty IN list.
        if (packageIds.isEmpty()) {
            return Collections.emptySet();
        }

        // The query returns those parent ids that appear among the given ids, so each one has at
        // least one child package.
        return new HashSet<>(getEntityManager().createQuery(
                        "SELECT DISTINCT p.packageHierarchy.parentPackageId FROM Packages p " +
                                "WHERE p.packageHierarchy.parentPackageId IN :packageIds",
                        String.class)
                .setParameter("packageIds", packageIds)
                .getResultList());
    }

    @Transactional(readOnly = true)
    public List<FieldType> getProjectFields() {
        // The LIKE wildcards on both sides match any fieldTypeClass that contains the
        // project-field type name anywhere.
        return getEntityManager().createQuery("SELECT c FROM FieldType c WHERE fieldTypeClass LIKE '%"+ FieldTypeClass.PACKAGE_PROJECTFIELD_TYPE.getName() +"%'", FieldType.class).getResultList();
    }

    @Transactional(readOnly = true)
    public List<String> getAdministrators() {
        // This returns distinct administrator values across all packages; the editor and
        // distributor lookups below follow the same pattern.
        return getEntityManager().createQuery("SELECT distinct a FROM Packages c JOIN c.administrators a", String.class).getResultList();
    }
    @Transactional(readOnly = true)
    public List<String> getPackageTypes() {
        // This returns every distinct PackageType name, with no package filter.
        return getEntityManager().createQuery("SELECT distinct c.name FROM PackageType c", String.class).getResultList();
    }

    @Transactional(readOnly = true)
    public List<String> getEditors() {
        return getEntityManager().createQuery("SELECT distinct a FROM Packages c JOIN c.editors a", String.class).getResultList();
    }

    @Transactional(readOnly = true)
    public List<String> getDistributors() {
        return getEntityManager().createQuery("SELECT distinct a FROM Packages c JOIN c.distributors a", String.class).getResultList();
    }

    public PackageFileAttachment getLocalAttachment(Long id) {
        // It returns null when no attachment has this id, instead of throwing like
        // getPackageByPackageId.
        return getEntityManager().createQuery("SELECT p FROM PackageFileAttachment p WHERE p.id = :id", PackageFileAttachment.class).setParameter("id",id).getResultList().stream().findFirst().orElse(null);
    }


}
