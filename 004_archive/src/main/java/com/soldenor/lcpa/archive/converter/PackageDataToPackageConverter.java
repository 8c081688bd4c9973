/*
 * Turns one downloaded PackageData into a Packages entity, together with its versions, events,
 * collaborators, distributors, mails, transmittals and attachments, and links every child back to
 * that entity. convertPackageData is the only public entry point. It copies the scalar metadata
 * and then calls private helpers, each of which fills one part of the same result object. The
 * order of those calls matters: setVersions must run before setPackageEvents, because edit events
 * are compared against the versions already stored on the result. The mail and attachment counts
 * also read collections that were filled just before them. The class keeps no state between calls.
 */
package com.soldenor.lcpa.archive.converter;

import com.soldenor.lcpa.archive.downloader.packages.PackageData;
import com.soldenor.lcpa.model.dto.PackageChange;
import com.soldenor.lcpa.model.dto.PackageCollaboratorDto;
import com.soldenor.lcpa.model.dto.PackageContent;
import com.soldenor.lcpa.model.dto.PackageDistributor;
import com.soldenor.lcpa.model.dto.PackageDocument;
import com.soldenor.lcpa.model.dto.PackageEventContent;
import com.soldenor.lcpa.model.dto.PackageFileAttachmentDto;
import com.soldenor.lcpa.model.dto.PackageLink;
import com.soldenor.lcpa.model.dto.PackageMail;
import com.soldenor.lcpa.model.dto.PackageProjectFieldMetadata;
import com.soldenor.lcpa.model.dto.PackageTransmittalContent;
import com.soldenor.lcpa.model.dto.PackageVersionContent;
import com.soldenor.lcpa.model.dto.mailgroup.MailGroupUser;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.MailGroup;
import com.soldenor.lcpa.model.entity.lcpa.PackageChangeObject;
import com.soldenor.lcpa.model.entity.lcpa.PackageCollaborator;
import com.soldenor.lcpa.model.entity.lcpa.PackageEvent;
import com.soldenor.lcpa.model.entity.lcpa.PackageEventChange;
import com.soldenor.lcpa.model.entity.lcpa.PackageFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageHierarchy;
import com.soldenor.lcpa.model.entity.lcpa.PackageMailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.PackageRegisteredDocument;
import com.soldenor.lcpa.model.entity.lcpa.PackageTransmittal;
import com.soldenor.lcpa.model.entity.lcpa.PackageUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.PackageVersion;
import com.soldenor.lcpa.model.entity.lcpa.Packages;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.entity.lcpa.enums.PackageState;
import com.soldenor.lcpa.model.entity.lcpa.enums.PackageUpdatesAvailableStatus;
import com.soldenor.lcpa.model.xml.PackageUserType;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PackageDataToPackageConverter {

    /**
     * Preconditions: packageData.getPackageMetaData() must be non-null, because it is dereferenced
     * at once. Its state must name a PackageState constant exactly, and updatesAvailable must name
     * a PackageUpdatesAvailableStatus constant, otherwise valueOf throws IllegalArgumentException.
     * transmittedPackageList must be non-null. It is only used to find the transmitted flag.
     */
    public Packages convertPackageData(PackageData packageData, List<PackageContent> transmittedPackageList) {

        Packages result = new Packages();

        // The package number is matched ignoring case, and only the first match is used, so later
        // duplicates are ignored. An entry with a null package number throws when it is reached.
        PackageContent packageContent = transmittedPackageList.stream()
                .filter(x -> x.getPackageNumber()
                        .equalsIgnoreCase(packageData.getPackageMetaData().getPackageNumber()))
                .findFirst()
                .orElse(null);

        if (packageContent != null) {
            // Boolean.parseBoolean gives true only for "true" in any case. Null or any other text
            // gives false, the same as having no matching entry.
            result.setTransmitted(Boolean.parseBoolean(packageContent.getTransmitted()));
        } else {
            result.setTransmitted(false);
        }

        result.setPackageId(packageData.getPackageId());
        result.setProjectId(packageData.getProjectId());
        result.setPackageNumber(packageData.getPackageMetaData().getPackageNumber());
        // valueOf needs the exact constant name. The entity stores the constant's key, not the raw
        // state string.
        result.setState(PackageState.valueOf(packageData.getPackageMetaData().getState()).getKey());
        // The closing time and closing user are set only for a CLOSED state, ignoring case. In
        // that case getClosingTime must be non-null.
        if (packageData.getPackageMetaData().getState().equalsIgnoreCase("CLOSED")) {
            // The XML calendar is converted through GregorianCalendar, Date and Instant, then read
            // as UTC wall-clock time. For example, an instant of 10:00Z becomes LocalDateTime
            // 10:00 whatever the server zone is.
            result.setClosingTime(LocalDateTime.ofInstant(packageData.getPackageMetaData().getClosingTime().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
            result.setClosingUserId(packageData.getPackageMetaData().getClosingUserId());
        }
        result.setTitle(packageData.getPackageMetaData().getTitle());
        // Unlike the converted timestamps, this uses LocalDateTime.now() in the JVM default zone,
        // not UTC.
        result.setLastUpdatedOn(LocalDateTime.now());
        result.setVersion(packageData.getPackageMetaData().getVersion());
        result.setRevision(packageData.getPackageMetaData().getRevision());
        if (packageData.getPackageMetaData().getCreationTime() != null) {
            setDateObjects(packageData, result);
        }
        // The helpers below write into result in this order. setPackageEvents reads
        // result.getPackageVersion(), so setVersions must stay before it.
        setCollaborators(packageData, result);
        setDistributors(packageData, result);
        setVersions(packageData, result);
        setProjectFields(packageData, result);
        setMailAttachment(packageData, result);
        setMailTransmittal(packageData, result);
        setPackageEvents(packageData, result);
        // The count is 0 when setMailAttachment set no collection, that is, when the metadata had
        // no mail list.
        result.setMailCount(result.getMailAttachments() != null ? result.getMailAttachments().size() : 0);
        setPackageType(packageData, result);
        setLocalFileAttachments(packageData, result);
        // As with the mail count, this is 0 when the metadata had no attachment list.
        result.setLocalAttachementCount(result.getLocalFileAttachments() != null ? result.getLocalFileAttachments().size() : 0);
        checkIfPackageHasLeaf(packageData, result);
        // A null or unknown status name makes valueOf throw, so the conversion fails at its last
        // step.
        result.setUpdatesAvailable(PackageUpdatesAvailableStatus.valueOf(packageData.getPackageMetaData().getUpdatesAvailable()));

        return result;
    }


    /**
     * The defaults are leaf true and root false. A package becomes a non-leaf only when a child
     * list exists and is non-empty. It is a root when it has no related packages or no parent. For
     * example, a parent P with an empty child list gives isLeaf true, root false, and a
     * PackageHierarchy (parent P, this package id).
     */
    private void checkIfPackageHasLeaf(PackageData packageData, Packages result) {
        result.setIsLeaf(true);
        result.setRoot(false);
        if (packageData.getPackageMetaData() != null) {
            if (packageData.getPackageMetaData().getRelatedPackages() != null) {
                if (packageData.getPackageMetaData().getRelatedPackages().getChildPackages() != null) {
                    result.setIsLeaf(packageData.getPackageMetaData().getRelatedPackages().getChildPackages().isEmpty());
                }
                if (packageData.getPackageMetaData().getRelatedPackages().getParentPackage() != null) {
                    PackageHierarchy hirarchy = new PackageHierarchy();
                    hirarchy.setParentPackageId(packageData.getPackageMetaData().getRelatedPackages().getParentPackage().getPackageId());
                    hirarchy.setPackageId(packageData.getPackageId());
                    result.setPackageHierarchy(hirarchy);
                }
            }
        }
        // This dereferences getPackageMetaData() without the earlier null guard.
        // convertPackageData has already required it to be non-null.
        if (packageData.getPackageMetaData().getRelatedPackages() == null ||
                (packageData.getPackageMetaData().getRelatedPackages() != null &&
                        packageData.getPackageMetaData().getRelatedPackages().getParentPackage() == null)) {
            result.setRoot(true);
        }
    }

    /**
     * Only the creation time is set here. The same null check is also made by the caller, so
     * either guard alone keeps the conversion from being reached with null.
     */
    private void setDateObjects(PackageData packageData, Packages result) {


        if (packageData.getPackageMetaData().getCreationTime() != null) {
            result.setCreationTime(
                    LocalDateTime.ofInstant(packageData.getPackageMetaData().getCreationTime().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC)
            );
        }
    }

    /**
     * One PackageVersion is built for each version entry. Its versionId is the last path segment
     * of the first link whose rel is "package-version". When the list is null or empty, the
     * version set on result is left unset. setChangePropertyDifference later depends on that set.
     */
    private void setVersions(PackageData packageData, Packages result) {

        if (packageData.getPackageMetaData().getVersions() != null
                && !packageData.getPackageMetaData().getVersions().isEmpty()) {
            Set<PackageVersion> versions = new HashSet<>();
            for (PackageVersionContent versionContent : packageData.getPackageMetaData().getVersions()) {
                // getLinks() must be non-null. The rel is matched ignoring case, and if there is
                // no such link the versionId falls back to "".
                PackageLink link = versionContent.getLinks().stream().filter(linkObject -> linkObject.getRel().equalsIgnoreCase("package-version")).findFirst().orElse(null);
                PackageVersion version = new PackageVersion();
                // getCreationTime() must be non-null here. There is no guard like the one used for
                // the package creation time.
                version.setCreationTime(LocalDateTime.ofInstant(
                        versionContent.getCreationTime().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));

                version.setPackageNumber(versionContent.getPackageNumber());
                version.setTitle(versionContent.getTitle());
                version.setRevision(versionContent.getRevision());
                version.setVersion(versionContent.getVersion());
                // This makes sure a map exists before the version's project fields are put into
                // it.
                if(version.getProjectFields() == null){
                    version.setProjectFields(new HashMap<>());
                }
                if (versionContent.getProjectFields() != null) {
                    for (PackageProjectFieldMetadata projectField : versionContent.getProjectFields()) {
                        // The key is the type name, "_", then the fully qualified name.
                        // setProjectFields uses the same scheme, and compareProjectField matches
                        // keys across versions this way. A repeated name overwrites the earlier
                        // entry.
                        String identifier = FieldTypeClass.PACKAGE_PROJECTFIELD_TYPE.getName() + "_" + projectField.getFullyQualifiedName();
                        if (projectField.getValues() != null) {
                            // Values are joined with ", ". For example, ["A", "B"] becomes "A, B",
                            // and an empty list becomes "" and is still stored. A null value list
                            // skips the field.
                            String value = projectField.getValues().stream()
                                    .map(Object::toString)
                                    .collect(Collectors.joining(", "));
                            FieldValue field = new FieldValue();
                            // The field is linked both to the package and to this version.
                            field.setPackages(result);
                            field.setPackageVersion(version);
                            field.setValue(value);
                            version.getProjectFields().put(identifier, field);
                        }
                    }
                }
                if (link != null) {
                    // split drops trailing empty strings. For example, ".../versions/42" gives
                    // "42", and ".../42/" also gives "42". An href of just "/" gives an empty
                    // array, so the length check leaves versionId unset.
                    String[] linkAsArray = link.getHref().split("/");
                    if (linkAsArray.length >= 1) {
                        String versionId = linkAsArray[linkAsArray.length - 1];
                        version.setVersionId(versionId);
                    }
                } else {
                    // A version without a package-version link gets an empty versionId instead of
                    // null.
                    version.setVersionId("");
                }
                version.setPackages(result);
                // Document ids are attached only after the version is fully built, and each
                // document links back to this version.
                setRegisteredDocumentAttachments(versionContent, version);
                versions.add(version);
            }
            result.setPackageVersion(versions);
        }
    }

    /**
     * Only events whose packageId equals this package's id, ignoring case, are kept.
     * getPackageEvents() must be non-null. The event set is always assigned, even when it is
     * empty.
     */
    private void setPackageEvents(PackageData packageData, Packages result) {

        List<PackageEventContent> eventContents = packageData.getPackageEvents()
                .stream()
                .filter(x -> x.getPackageId().equalsIgnoreCase(packageData.getPackageId()))
                .toList();
        Set<PackageEvent> events = new HashSet<>();

        for (PackageEventContent eventContent : eventContents) {
            PackageEvent event = new PackageEvent();
            // packageEventsId holds the event's package id string. setPackageId below links the
            // event to the Packages entity instead.
            event.setPackageEventsId(eventContent.getPackageId());
            event.setEventType(eventContent.getEventType());
            if (eventContent.getTimestamp() != null) {
                event.setTimeStamp(LocalDateTime.ofInstant(eventContent.getTimestamp().toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
            }
            event.setVersionId(eventContent.getVersionId());
            event.setVersion(eventContent.getVersion());
            event.setOrgId(eventContent.getOrganizationId());
            event.setEventType(eventContent.getEventType());
            event.setUserId(eventContent.getUserId());
            // The changes listed in the event content are converted first. For PACKAGE_EDITED
            // events, setChangePropertyDifference may later replace this list.
            ArrayList<PackageEventChange> changes = new ArrayList<>();
            setChangeEvent(eventContent, changes, event);
            event.setUserName(eventContent.getUserName());
            event.setOrgName(eventContent.getOrganizationName());
            event.setChanges(changes);
            event.setPackageId(result);

            // getEventType() must be non-null. Only edit events get the version-to-version
            // property diff.
            if (eventContent.getEventType().equalsIgnoreCase("PACKAGE_EDITED")) {
                setChangePropertyDifference(result, eventContent, event);
            }
            events.add(event);
        }
        result.setPackageEvents(events);

    }

    /**
     * This finds the version with the event's version number and the version one below it among
     * result's versions, and compares them. For example, event version "5" compares version "5"
     * against "4". When either version is missing, the event keeps its original changes. When
     * differences exist, they replace the changes with a single "Properties Changed" entry whose
     * objects read "old to new".
     */
    private void setChangePropertyDifference(Packages result, PackageEventContent eventContent, PackageEvent event) {
        List<PackageEventChange> eventChanges = new ArrayList<>();
        PackageEventChange eventChange = new PackageEventChange();
        Set<PackageChangeObject> objectIds = new HashSet<>();
        // Long.parseLong throws NumberFormatException for a non-numeric version. Version "1" looks
        // for version "0".
        long version = Long.parseLong(eventContent.getVersion()) - 1;
        // Both lookups compare version strings ignoring case. They require
        // result.getPackageVersion() to have been set by setVersions.
        PackageVersion currentVerion = result.getPackageVersion().stream()
                .filter(x -> x.getVersion().equalsIgnoreCase(String.valueOf(eventContent.getVersion())))
                .findFirst()
                .orElse(null);
        PackageVersion packageVersion = result.getPackageVersion().stream()
                .filter(x -> x.getVersion().equalsIgnoreCase(String.valueOf(version)))
                .findFirst()
                .orElse(null);

        if (packageVersion != null && currentVerion != null) {
            // getDeclaredFields returns only fields declared on PackageVersion itself, not
            // inherited ones.
            Field[] fields = currentVerion.getClass().getDeclaredFields();

            // Compare each declared field of the current version with the previous version
            List<String> ignoreFields = Arrays.asList("versionId", "version", "creationTime", "documentAttachments", "packages");
            // Any field later added to PackageVersion is compared automatically unless its name is
            // added to ignoreFields.
            for (Field field : fields) {
                if (!ignoreFields.contains(field.getName())) {
                    // setAccessible lets field.get read non-public fields.
                    field.setAccessible(true);

                    if (field.getName().equalsIgnoreCase("projectFields")) {
                        // The projectFields map is compared entry by entry instead of as a whole
                        // map. Its differences go into the same objectIds set.
                        compareProjectField(currentVerion, packageVersion, objectIds, eventChange);
                    } else {
                        try {
                            Object value1 = field.get(currentVerion);
                            Object value2 = field.get(packageVersion);
                            // Objects.equals treats two nulls as equal and otherwise uses the
                            // value's own equals.
                            if (!Objects.equals(value1, value2)) {
                                PackageChangeObject objectId = new PackageChangeObject();
                                objectId.setName(field.getName());
                                objectId.setEventChange(eventChange);
                                // value2 comes from the previous version and value1 from the
                                // current one. For example, a title changed from A to B is stored
                                // as "A to B".
                                objectId.setValue(value2 + " to " + value1);
                                objectIds.add(objectId);
                            }
                        } catch (IllegalAccessException e) {
                            // An unreadable field is skipped and the remaining fields are still
                            // compared.
                            e.printStackTrace();
                        }
                    }
                }
            }
            // All differences share one eventChange. The event's changes are replaced only when at
            // least one difference was found.
            if (objectIds.size() > 0) {
                eventChange.setObjectIds(objectIds);
                eventChange.setObjectType("Properties Changed");
                eventChange.setEvents(event);
                eventChanges.add(eventChange);
                event.setChanges(eventChanges);
            }
        }
    }

    /**
     * Only keys present in both versions are compared, so fields added or removed between versions
     * are not reported. Values are compared ignoring case, so "Open" against "open" counts as
     * unchanged. The current version's value must be non-null.
     */
    private void compareProjectField(PackageVersion currentVerion, PackageVersion packageVersion, Set<PackageChangeObject> objectIds, PackageEventChange eventChange) {
        Map<String, FieldValue> currentVersionProjectFields = currentVerion.getProjectFields();
        Map<String, FieldValue> prevVersionProjectFields = packageVersion.getProjectFields();
        if (currentVersionProjectFields != null && prevVersionProjectFields != null) {
            for (Map.Entry<String, FieldValue> mapObject : currentVersionProjectFields.entrySet()) {
                String key = mapObject.getKey();
                if (prevVersionProjectFields.containsKey(key)) {
                    if (!mapObject.getValue().getValue().equalsIgnoreCase(prevVersionProjectFields.get(key).getValue())) {
                        PackageChangeObject objectId = new PackageChangeObject();
                        objectId.setName(mapObject.getKey());
                        objectId.setEventChange(eventChange);
                        // The text is the previous value, " to ", then the current value, the same
                        // order as the property diff.
                        objectId.setValue(prevVersionProjectFields.get(key).getValue() + " to " + mapObject.getValue().getValue());
                        objectIds.add(objectId);
                    }
                }
            }
        }
    }

    /**
     * One PackageEventChange is created for each PackageChange, keeping its objectType.
     * getChanges() must be non-null.
     */
    private void setChangeEvent(PackageEventContent eventContent, ArrayList<PackageEventChange> changes, PackageEvent event) {
        for (PackageChange change : eventContent.getChanges()) {
            PackageEventChange eventChange = new PackageEventChange();
            eventChange.setEvents(event);
            eventChange.setObjectType(change.getObjectType());
            Set<PackageChangeObject> objectIds = new HashSet<>();
            setChangeEventContent(change, objectIds, eventChange);
            eventChange.setObjectIds(objectIds);
            changes.add(eventChange);
        }

    }

    /**
     * Every name/value entry of every DTO change object is flattened into entity
     * PackageChangeObjects that all point to the same eventChange.
     */
    private void setChangeEventContent(PackageChange change, Set<PackageChangeObject> objectIds, PackageEventChange eventChange) {

        // The DTO type is written in full because the entity with the same simple name is
        // imported.
        for (com.soldenor.lcpa.model.dto.PackageChangeObject changeObject : change.getObjectIds()) {
            changeObject.getContent().forEach(x -> {
                PackageChangeObject objectId = new PackageChangeObject();
                objectId.setName(x.getName());
                objectId.setEventChange(eventChange);
                objectId.setValue(x.getValue());
                objectIds.add(objectId);
            });
        }
        eventChange.setObjectIds(objectIds);
    }

    /**
     * These are package-level project fields, keyed and joined exactly as in setVersions but not
     * linked to any version. The map is created only when the metadata has a project field list.
     */
    private void setProjectFields(PackageData packageData, Packages result) {

        if (packageData.getPackageMetaData() != null) {
            if (packageData.getPackageMetaData().getProjectFields() != null) {
                result.setProjectFields(new HashMap<>());
                for (PackageProjectFieldMetadata projectField : packageData.getPackageMetaData().getProjectFields()) {
                    String identifier = FieldTypeClass.PACKAGE_PROJECTFIELD_TYPE.getName() + "_" + projectField.getFullyQualifiedName();
                    if (projectField.getValues() != null) {
                        String value = projectField.getValues().stream()
                                .map(Object::toString)
                                .collect(Collectors.joining(", "));
                        FieldValue field = new FieldValue();
                        field.setPackages(result);
                        field.setValue(value);
                        result.getProjectFields().put(identifier, field);
                    }
                }
            }
        }
    }

    /**
     * One attachment holding only the mail id is created per mail. A null mail list leaves the
     * collection unset, and mailCount then becomes 0.
     */
    private void setMailAttachment(PackageData packageData, Packages result) {
        if (packageData.getPackageMetaData() != null) {
            if (packageData.getPackageMetaData().getMails() != null) {
                result.setMailAttachments(new HashSet<>());
                for (PackageMail mail : packageData.getPackageMetaData().getMails()) {
                    PackageMailAttachment attachment = new PackageMailAttachment();
                    attachment.setMailId(mail.getMailId());
                    attachment.setPackages(result);
                    result.getMailAttachments().add(attachment);
                }
            }
        }
    }

    /**
     * Each transmittal is copied with its id and revision. The same getPackageVersion() value is
     * stored as both packageVersionId and packageVersion.
     */
    private void setMailTransmittal(PackageData packageData, Packages result) {
        if (packageData.getPackageMetaData().getTransmittalHistory() != null) {
            result.setTransmittals(new HashSet<>());
            for (PackageTransmittalContent transmittal : packageData.getPackageMetaData().getTransmittalHistory()) {
                PackageTransmittal packageTransmittal = new PackageTransmittal();
                packageTransmittal.setTransmittalId(transmittal.getTransmittalId());
                packageTransmittal.setPackages(result);
                packageTransmittal.setPackageVersionId(transmittal.getPackageVersion());
                packageTransmittal.setPackageVersion(transmittal.getPackageVersion());
                packageTransmittal.setRevision(transmittal.getRevision());
                result.getTransmittals().add(packageTransmittal);
            }
        }
    }

    /**
     * A role of "ADMINISTRATOR", ignoring case, puts the user's label in administrators. Any other
     * role puts it in editors. The label is "userName(org)", or "first last(org)" when userName is
     * null. Collaborators without a user are still stored but get no label. Identical labels
     * collapse in the sets.
     */
    private void setCollaborators(PackageData packageData, Packages result) {
        if (packageData.getPackageMetaData().getCollaborators() != null) {
            result.setPackageCollaborators(new HashSet<>());
            Set<String> administrators = new HashSet<>();
            Set<String> editors = new HashSet<>();
            for (PackageCollaboratorDto packageCollaboratorDto : packageData.getPackageMetaData().getCollaborators()) {
                PackageCollaborator collaborator = new PackageCollaborator();
                collaborator.setRole(packageCollaboratorDto.getRole());
                collaborator.setPackageId(packageData.getPackageId());
                if (packageCollaboratorDto.getUser() != null) {
                    collaborator.setUserId(setUserInfo(packageCollaboratorDto.getUser()));
                    // When a user is present, getRole() must be non-null.
                    if (collaborator.getRole().equalsIgnoreCase("ADMINISTRATOR")) {
                        if (packageCollaboratorDto.getUser().getUserName() != null) {
                            administrators.add(packageCollaboratorDto.getUser().getUserName() + "(" + packageCollaboratorDto.getUser().getOrganizationName() + ")");
                        } else {
                            administrators.add(packageCollaboratorDto.getUser().getUserFirstName() + " " + packageCollaboratorDto.getUser().getUserLastName() + "(" + packageCollaboratorDto.getUser().getOrganizationName() + ")");
                        }
                    } else {
                        if (packageCollaboratorDto.getUser().getUserName() != null) {
                            editors.add(packageCollaboratorDto.getUser().getUserName() + "(" + packageCollaboratorDto.getUser().getOrganizationName() + ")");
                        } else {
                            editors.add(packageCollaboratorDto.getUser().getUserFirstName() + " " + packageCollaboratorDto.getUser().getUserLastName() + "(" + packageCollaboratorDto.getUser().getOrganizationName() + ")");
                        }
                    }

                }
                collaborator.setPackages(result);
                result.getPackageCollaborators().add(collaborator);
            }
            result.setAdministrators(administrators);
            result.setEditors(editors);
        }
    }

    /**
     * A group entry (non-null groupId) builds a MailGroup with its member users, and its label is
     * groupName(owner org). Otherwise a user entry gets a PackageUserInfo and a name label. An
     * entry with neither keeps only the package id and the back link.
     */
    private void setDistributors(PackageData packageData, Packages result) {
        Set<String> distributors = new HashSet<>();
        if (packageData.getPackageMetaData().getDistributionList() != null) {
            // This creates the distributor set only if Packages does not already hold one.
            if (result.getPackageDistributors() == null) {
                result.setPackageDistributors(new HashSet<>());
            }
            for (PackageDistributor packageDistributorContentDto : packageData.getPackageMetaData().getDistributionList()) {
                com.soldenor.lcpa.model.entity.lcpa.PackageDistributor distributor = new com.soldenor.lcpa.model.entity.lcpa.PackageDistributor();
                distributor.setPackageId(packageData.getPackageId());
                if (packageDistributorContentDto.getGroupId() != null) {
                    MailGroup mailGroup = new MailGroup();
                    // For a group entry, getMailGroup() and its getUsers() must be non-null. The
                    // id is copied only when present.
                    if (packageDistributorContentDto.getMailGroup().getId() != null) {
                        mailGroup.setId(packageDistributorContentDto.getMailGroup().getId());
                    }
                    mailGroup.setGroupName(packageDistributorContentDto.getMailGroup().getGroupName());
                    mailGroup.setGroupOwner(setUserInfo(packageDistributorContentDto.getMailGroup().getGroupOwnerUserInfo()));
                    mailGroup.setUsers(new HashSet<>());
                    for (MailGroupUser userType : packageDistributorContentDto.getMailGroup().getUsers()) {
                        PackageUserInfo user = new PackageUserInfo();
                        // Here userName is copied only when the member has an id. Unlike
                        // setUserInfo, there is no first/last name fallback.
                        if (userType.getId() != null) {
                            user.setId(userType.getId());
                            user.setUserName(userType.getUserName());
                        }
                        // getUserId() must be non-null, because it is converted with toString.
                        user.setUserId(userType.getUserId().toString());
                        user.setOrganizationId(userType.getOrgId());
                        user.setOrganizationName(userType.getOrgName());
                        // Each member links back to its MailGroup, which distributor.setGroupId
                        // attaches below.
                        user.setGroupId(mailGroup);
                        mailGroup.getUsers().add(user);
                    }
                    // The group label is added only when owner info exists, so groups without an
                    // owner appear in no label.
                    if (packageDistributorContentDto.getMailGroup().getGroupOwnerUserInfo() != null) {
                        distributors.add(packageDistributorContentDto.getMailGroup().getGroupName() + "(" + packageDistributorContentDto.getMailGroup().getGroupOwnerUserInfo().getOrganizationName() + ")");
                    }
                    distributor.setGroupId(mailGroup);
                } else if (packageDistributorContentDto.getUser() != null) {
                    distributor.setUserId(setUserInfo(packageDistributorContentDto.getUser()));
                    if (packageDistributorContentDto.getUser().getUserName() != null) {
                        distributors.add(packageDistributorContentDto.getUser().getUserName() + "(" + packageDistributorContentDto.getUser().getOrganizationName() + ")");
                    } else {
                        distributors.add(packageDistributorContentDto.getUser().getUserFirstName() + " " + packageDistributorContentDto.getUser().getUserLastName() + "(" + packageDistributorContentDto.getUser().getOrganizationName() + ")");
                    }
                }
                distributor.setPackages(result);
                result.getPackageDistributors().add(distributor);
            }
            result.setDistributors(distributors);
        }
    }

    /**
     * With an id, both the id and userName are copied. Without one, userName is "first last", for
     * example first "F" and last "L" give "F L". getUserId() must be non-null in both cases.
     */
    private PackageUserInfo setUserInfo(PackageUserType userType) {
        PackageUserInfo user = new PackageUserInfo();
        if (userType.getId() != null) {
            user.setId(userType.getId());
            user.setUserName(userType.getUserName());
        }else{
            user.setUserName(userType.getUserFirstName() + " " + userType.getUserLastName());
        }
        user.setUserId(userType.getUserId().toString());
        user.setOrganizationId(userType.getOrganizationId());
        user.setOrganizationName(userType.getOrganizationName());
        return user;

    }

    /**
     * Each document starts as not downloaded and links to its version. A null document list leaves
     * documentAttachments unset.
     */
    private void setRegisteredDocumentAttachments(PackageVersionContent versionContent, PackageVersion result) {

        if (versionContent.getDocuments() != null) {
            result.setDocumentAttachments(new HashSet<>());
            for (PackageDocument doc : versionContent.getDocuments()) {
                PackageRegisteredDocument attachment = new PackageRegisteredDocument();
                attachment.setDocumentId(doc.getDocumentId());
                attachment.setDownloaded(false);
                attachment.setVersion(result);
                result.getDocumentAttachments().add(attachment);
            }
        }
    }

    /**
     * The package type is set only when a type was read from the database. Otherwise Packages
     * keeps whatever it had.
     */
    private void setPackageType(PackageData packageData, Packages result) {

        if (packageData.getTypeFromDb() != null) {
            result.setPackageType(packageData.getTypeFromDb());
        }
    }

    /**
     * With an attachment list present, filesAreDownloaded is set to false, and hasAttachment is
     * true only when the list is non-empty. A null list leaves all three values untouched.
     */
    private void setLocalFileAttachments(PackageData packageData, Packages result) {
        if (packageData.getPackageMetaData() != null) {

            if (packageData.getPackageMetaData().getAttachments() != null) {
                result.setLocalFileAttachments(new HashSet<>());
                result.setFilesAreDownloaded(false);
                result.setHasAttachment(!packageData.getPackageMetaData().getAttachments().isEmpty());
                for (PackageFileAttachmentDto element : packageData.getPackageMetaData().getAttachments()) {
                    PackageFileAttachment fileAttachment = new PackageFileAttachment();
                    fileAttachment.setAttachmentId(element.getFileId());
                    fileAttachment.setPackageId(packageData.getPackageId());
                    fileAttachment.setFileName(element.getFileName());
                    fileAttachment.setFileType(element.getFileType());
                    if (element.getUser() != null) {
                        // The uploader label always uses the first and last name with the
                        // organization, unlike the userName-first rule used for collaborators.
                        fileAttachment.setUserName(element.getUser().getUserFirstName() + " " + element.getUser().getUserLastName() + "(" + element.getUser().getOrganizationName() + ")");
                    }


                    // Integer.parseInt throws NumberFormatException for a null, non-numeric or
                    // too-large size, for example anything above 2147483647.
                    fileAttachment.setFileSize(Integer.parseInt(element.getFileSize()));
                    fileAttachment.setDownloaded(false);
                    fileAttachment.setUserId(element.getUserId());
                    // Only "true" in any case marks the file as shared.
                    fileAttachment.setShared(Boolean.parseBoolean(element.getShared()));
                    // Text from the last '.' onward is dropped before parsing, e.g.
                    // "yyyy-MM-ddTHH:mm:ss.SSSZ" becomes "yyyy-MM-ddTHH:mm:ss". A timestamp
                    // without '.' is cut after the seconds. The result carries no zone.
                    String timestamp = element.getTimestamp();
                    int fractionStart = timestamp.lastIndexOf('.');
                    int end = fractionStart >= 0 ? fractionStart : Math.min(timestamp.length(), "yyyy-MM-ddTHH:mm:ss".length());
                    // The pattern needs a literal 'T'. A timestamp shorter than the 19 characters
                    // it expects, for example one that has only a date, throws
                    // DateTimeParseException. A null timestamp fails earlier at lastIndexOf.
                    fileAttachment.setCreatedOn(LocalDateTime.parse(timestamp.substring(0, end), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
                    fileAttachment.setPackages(result);
                    result.getLocalFileAttachments().add(fileAttachment);
                }

            }
        }
    }
}
