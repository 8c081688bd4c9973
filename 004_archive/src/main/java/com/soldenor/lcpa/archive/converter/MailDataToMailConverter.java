/*
 * Turns one downloaded MailData record into a Mail entity, reading nearly everything from its mail
 * meta data. convertMailData copies scalar fields directly and hands each collection (three kinds
 * of attachment, form fields, notes, restricted fields, recipients) to a private helper that
 * allocates the target set or map only when the source section is present, so an absent XML
 * section leaves that collection unset. Every XML calendar value is converted to a LocalDateTime
 * read at UTC. The field helpers build FieldType entities inline with the same prefixed identifier
 * scheme as FieldTypeConverter and share a null-tolerant specification helper.
 */
package com.soldenor.lcpa.archive.converter;

import com.soldenor.lcpa.archive.downloader.mail.MailData;
import com.soldenor.lcpa.model.entity.lcpa.FieldSpecification;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.FieldValue;
import com.soldenor.lcpa.model.entity.lcpa.LocalFileAttachment;
import com.soldenor.lcpa.model.entity.lcpa.Mail;
import com.soldenor.lcpa.model.entity.lcpa.MailAttachment;
import com.soldenor.lcpa.model.entity.lcpa.MailProjectDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailRegistrationDetails;
import com.soldenor.lcpa.model.entity.lcpa.MailUser;
import com.soldenor.lcpa.model.entity.lcpa.MailUserInfo;
import com.soldenor.lcpa.model.entity.lcpa.Note;
import com.soldenor.lcpa.model.entity.lcpa.RegisteredDocumentAttachment;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.entity.lcpa.enums.MailDistributionType;
import com.soldenor.lcpa.model.xml.LocalFileAttachmentType;
import com.soldenor.lcpa.model.xml.MailAttachmentType;
import com.soldenor.lcpa.model.xml.MailFormFieldType;
import com.soldenor.lcpa.model.xml.NoteType;
import com.soldenor.lcpa.model.xml.OptionType;
import com.soldenor.lcpa.model.xml.RecipientType;
import com.soldenor.lcpa.model.xml.RegisteredDocumentAttachmentType;
import com.soldenor.lcpa.model.xml.RestrictedFieldType;
import com.soldenor.lcpa.model.xml.SpecificationType;
import com.soldenor.lcpa.model.xml.SpecificationsType;
import com.soldenor.lcpa.model.xml.enums.DistributionTypeT;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Converts the XML MailData entity to the JPA Mail entity
 */
@Component
public class MailDataToMailConverter {

    /**
     * Used only to warn about recipients whose distribution type or its value is null.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MailDataToMailConverter.class);

    /**
     * Precondition: getMailMetaData() and its four attribute blocks, each with a non-null
     * attribute-type-names holder, must be present, because they are dereferenced without checks;
     * only the name lists inside are tested for null.
     */
    public Mail convertMailData(MailData mailData) {
        Mail result = new Mail();
        if (mailData.getMailMetaData().getApprovalStatus() != null) {
            // Stores the string returned by value() rather than the XML enum itself; a missing
            // status leaves the field unset.
            result.setApprovalStatus(mailData.getMailMetaData().getApprovalStatus().value());
        }
        result.setRichMailText(mailData.getMailMetaData().isRichText());
        result.setMailNo(mailData.getMailMetaData().getMailNo());
        result.setAttribute1Type(mailData.getMailMetaData().getAttribute1().getAttributeType());
        if (mailData.getMailMetaData().getAttribute1().getAttributeTypeNames().getAttributeTypeName() != null) {
            // Names are copied into a new HashSet, so duplicate names collapse and later changes
            // to the XML list do not reach the entity.
            result.setAttribute1TypeNames(new HashSet<>(mailData.getMailMetaData().getAttribute1()
                                                                .getAttributeTypeNames().getAttributeTypeName()));
        }
        result.setAttribute2Type(mailData.getMailMetaData().getAttribute2().getAttributeType());
        if (mailData.getMailMetaData().getAttribute2().getAttributeTypeNames().getAttributeTypeName() != null) {
            result.setAttribute2TypeNames(new HashSet<>(mailData.getMailMetaData().getAttribute2()
                                                                .getAttributeTypeNames().getAttributeTypeName()));
        }
        result.setAttribute3Type(mailData.getMailMetaData().getAttribute3().getAttributeType());
        if (mailData.getMailMetaData().getAttribute3().getAttributeTypeNames().getAttributeTypeName() != null) {
            result.setAttribute3TypeNames(new HashSet<>(mailData.getMailMetaData().getAttribute3()
                                                                .getAttributeTypeNames().getAttributeTypeName()));
        }
        result.setAttribute4Type(mailData.getMailMetaData().getAttribute4().getAttributeType());
        if (mailData.getMailMetaData().getAttribute4().getAttributeTypeNames().getAttributeTypeName() != null) {
            result.setAttribute4TypeNames(new HashSet<>(mailData.getMailMetaData().getAttribute4()
                                                                .getAttributeTypeNames().getAttributeTypeName()));
        }
        result.setActionNote(mailData.getMailMetaData().getActionNote());
        // Each flag is true when the box value contains the matching marker; with no box value all
        // three flags keep the entity's defaults.
        if (mailData.getBox() != null) {
            result.setInInBox(mailData.getBox().contains("INBOX"));
            result.setInSentBox(mailData.getBox().contains("SENTBOX"));
            result.setInDraftBox(mailData.getBox().contains("DRAFTBOX"));
        }
        // The three attachment helpers each fill a separate collection and each skips when the
        // attachments section is absent.
        setLocalFileAttachments(mailData, result);
        setMailAttachments(mailData, result);
        setRegisteredDocumentAttachments(mailData, result);
        // Only the value 1 marks the mail confidential; 0, 2 or any other number yields false.
        if (mailData.getMailMetaData().getConfidentialFlag() == 1) {
            result.setConfidentialFlag(true);
        } else {
            result.setConfidentialFlag(false);
        }
        result.setCorrespondenceType(mailData.getMailMetaData().getCorrespondenceType());
        result.setFax(mailData.getMailMetaData().getFax());
        result.setFooter(mailData.getMailMetaData().getFooter());
        // Sender details are copied into a fresh MailUserInfo; without them the sender stays
        // unset.
        if (mailData.getMailMetaData().getFromUserDetails() != null) {
            {
                MailUserInfo mailUserInfo = new MailUserInfo();
                mailUserInfo.setName(mailData.getMailMetaData().getFromUserDetails().getName());
                mailUserInfo.setOrganizationId(mailData.getMailMetaData().getFromUserDetails().getOrganizationId());
                mailUserInfo.setOrganizationName(mailData.getMailMetaData().getFromUserDetails().getOrganizationName());
                mailUserInfo.setUserId(mailData.getMailMetaData().getFromUserDetails().getUserId());
                result.setFromUserDetails(mailUserInfo);
            }
        }
        if (mailData.getMailMetaData().getProjectDetails() != null) {
            {
                MailProjectDetails mailProject = new MailProjectDetails();
                mailProject.setAddress1(mailData.getMailMetaData().getProjectDetails().getAddress1());
                mailProject.setAddress2(mailData.getMailMetaData().getProjectDetails().getAddress2());
                mailProject.setAddress3(mailData.getMailMetaData().getProjectDetails().getAddress3());
                mailProject.setCity(mailData.getMailMetaData().getProjectDetails().getCity());
                mailProject.setCountry(mailData.getMailMetaData().getProjectDetails().getCountry());
                mailProject.setLogoPath(mailData.getMailMetaData().getProjectDetails().getLogoPath());
                mailProject.setName(mailData.getMailMetaData().getProjectDetails().getName());
                mailProject.setPostCode(mailData.getMailMetaData().getProjectDetails().getPostCode());
                mailProject.setState(mailData.getMailMetaData().getProjectDetails().getState());
                result.setProjectDetails(mailProject);
            }
        }
        // The XML in-reference mail id is stored in the entity's in-reference mail number field.
        result.setInRefToMailNo(mailData.getMailMetaData().getInRefToMailId());
        result.setMailData(mailData.getMailMetaData().getMailData());
        setMailFormFields(mailData, result);
        result.setMailId(mailData.getMailMetaData().getMailId());
        setNotes(mailData, result);
        result.setProjectId(mailData.getMailMetaData().getProjectId());
        result.setReasonForIssue(mailData.getMailMetaData().getReasonForIssue());
        // Message and date are independent: a response block without a date still sets the
        // message.
        if (mailData.getMailMetaData().getResponseRequired() != null) {
            result.setResponseRequiredMessage(mailData.getMailMetaData().getResponseRequired()
                                                      .getResponseRequiredMessage());
            if (mailData.getMailMetaData().getResponseRequired().getResponseRequiredDate() != null) {
                // The XML calendar is reduced to an Instant and read at UTC, so 10:00 at offset
                // +02:00 is stored as 08:00.
                result.setResponseRequiredDate(
                        LocalDateTime.ofInstant(
                                mailData.getMailMetaData().getResponseRequired().getResponseRequiredDate()
                                        .toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
            }
        }
        setRestrictedFields(mailData, result);
        if (mailData.getMailMetaData().getSentDate() != null) {
            // Same UTC conversion as the response date; a missing sent date leaves the field
            // unset.
            result.setSentDate(LocalDateTime.ofInstant(mailData.getMailMetaData().getSentDate()
                                                               .toGregorianCalendar().getTime().toInstant(), ZoneOffset
                    .UTC));
        }
        result.setStatus(mailData.getMailMetaData().getStatus());
        // Fallback status: only when the meta data has no status of its own, the status of the
        // first recipient whose distribution type prints as "TO" in any case is taken. For
        // recipients [CC: read, TO: unread, TO: open] the mail status becomes unread; with no
        // matching recipient it stays null.
        if (mailData.getMailMetaData().getToUsers()!=null && mailData.getMailMetaData().getStatus() == null) {
            {
                List<RecipientType> recipientTypeList = mailData.getMailMetaData().getToUsers().getRecipient();
                if (recipientTypeList != null && recipientTypeList.size() > 0) {
                    for (RecipientType recipientType : recipientTypeList) {
                        DistributionTypeT distributionType = recipientType.getDistributionType();
                        if (recipientType.getDistributionType() != null &&
                                "TO".equalsIgnoreCase(distributionType.toString())) {
                            result.setStatus(recipientType.getStatus());
                            break;
                        }
                    }
                }
            }
        }
        result.setSubject(mailData.getMailMetaData().getSubject());
        result.setThreadId(mailData.getMailMetaData().getThreadId());
        // Recipients are converted separately from the status fallback; both read the same
        // recipient list without changing it.
        setMailRecipients(mailData, result);
        if (mailData.getMailMetaData().getMailRegistrationDetails() != null) {
            {
                MailRegistrationDetails registration = new MailRegistrationDetails();
                registration.setRegistered(mailData.getMailMetaData().getMailRegistrationDetails().isRegistered());
                registration.setUserFullName(mailData.getMailMetaData().getMailRegistrationDetails()
                                                     .getRegisteredByUserFullName());
                registration.setUserId(mailData.getMailMetaData().getMailRegistrationDetails().getRegisteredByUserId());
                result.setMailRegistrationDetails(registration);
            }
        }
        // A freshly converted mail has no generated EML or PDF yet, so both flags start false.
        result.setEmlGenerated(false);
        result.setPdfGenerated(false);
        // The close-out date is set only when both the details block and its date are present.
        if ((mailData.getMailMetaData().getClosedOutDetails() != null) && (mailData.getMailMetaData()
                                                                                   .getClosedOutDetails().getClosedoutDate() != null)) {
            result.setClosedoutDate(LocalDateTime.ofInstant(mailData.getMailMetaData().getClosedOutDetails()
                                                                    .getClosedoutDate().toGregorianCalendar().getTime()
                                                                    .toInstant(), ZoneOffset.UTC));
        }
        return result;
    }

    /**
     * Builds one MailUser per recipient, wrapping name, organization and user id in a MailUserInfo
     * and keeping the recipient's status value. The set is created only when both the recipients
     * holder and its list exist.
     */
    private void setMailRecipients(MailData mailData, Mail result) {
        if (mailData.getMailMetaData().getToUsers() != null && mailData.getMailMetaData().getToUsers().getRecipient()
                != null) {
            result.setMailRecipients(new HashSet<>());
            for (RecipientType element : mailData.getMailMetaData().getToUsers().getRecipient()) {
                MailUser user = new MailUser();
                MailUserInfo mailUserInfo = new MailUserInfo();
                user.setMailUserInfo(mailUserInfo);
                mailUserInfo.setName(element.getName());
                user.setStatusValue(element.getStatus());
                mailUserInfo.setOrganizationId(element.getOrganizationId());
                mailUserInfo.setOrganizationName(element.getOrganizationName());
                mailUserInfo.setUserId(element.getUserId());
                // The XML value is upper-cased and looked up by enum constant name, so a value
                // "cc" is looked up as the constant named CC; when the distribution type or its
                // value is null a warning is logged and the user's distribution type stays unset.
                if (element.getDistributionType() != null && element.getDistributionType().value() != null
                        && MailDistributionType.valueOf(element.getDistributionType().value().toUpperCase()) != null) {
                    user.setDistributionType(MailDistributionType.valueOf(element.getDistributionType().value()
                                                                                  .toUpperCase()));
                } else {
                    LOGGER.warn("found unknown or null MailDistributionType: {} - {}",
                                element.getDistributionType(),
                                element.getDistributionType() == null ? "null" : element.getDistributionType().value());
                }
                result.getMailRecipients().add(user);
            }
        }
    }

    /**
     * Converts each restricted field into a FieldValue linked back to the mail, with an inline
     * FieldType whose identifier and map key are both the RESTRICTEDFIELD name plus "_" plus the
     * value identifier. Two fields with the same value identifier share a key, so the later one
     * replaces the earlier in the map.
     */
    private void setRestrictedFields(MailData mailData, Mail result) {
        if (mailData.getMailMetaData().getRestrictedFields() != null) {
            result.setRestrictedFields(new HashMap<>());
            for (RestrictedFieldType element : mailData.getMailMetaData().getRestrictedFields()
                                                       .getRestrictedField()) {
                FieldValue field = new FieldValue();
                FieldType fieldType = new FieldType();
                fieldType.setLabel(element.getLabel());
                fieldType.setIdentifier(FieldTypeClass.RESTRICTEDFIELD.getName() + "_" + element.getValueIdentifier());
                fieldType.setType(element.getDataType());
                fieldType.setFieldTypeClass(FieldTypeClass.RESTRICTEDFIELD);
                SpecificationsType specification = element.getSpecifications();
                if (specification != null) {
                    // The helper creates the specification set itself, so none is pre-allocated
                    // here.
                    setSpecifications(fieldType, specification.getSpecification());
                }
                field.setFieldType(fieldType);
                // The back-reference ties each field value to the mail that owns the map.
                field.setMail(result);
                field.setValue(element.getValue());
                result.getRestrictedFields().put(FieldTypeClass.RESTRICTEDFIELD.getName() + "_" + element
                        .getValueIdentifier(), field);
            }
        }
    }

    /**
     * Converts notes only when both the notes holder and its note list exist; each note keeps its
     * author id and content.
     */
    private void setNotes(MailData mailData, Mail result) {
        if (mailData.getMailMetaData().getNotes() != null) {
            {
                if (mailData.getMailMetaData().getNotes().getNote() != null) {
                    result.setNotes(new HashSet<>());
                    for (NoteType element : mailData.getMailMetaData().getNotes().getNote()) {
                        Note note = new Note();
                        note.setFromUserId(element.getFromUserId());
                        note.setNotesContent(element.getNoteContents());
                        // A note without a creation time keeps its time unset; otherwise the time
                        // is read at UTC.
                        if (element.getTimeCreated() != null) {
                            note.setTimeCreated(
                                    LocalDateTime.ofInstant(element.getTimeCreated().toGregorianCalendar()
                                                                    .getTime().toInstant(), ZoneOffset.UTC));
                        }
                        result.getNotes().add(note);
                    }
                }
            }
        }
    }

    /**
     * Same scheme as restricted fields but with the MAILFORMFIELD prefix: for value identifier "7"
     * the map key and type identifier are both the MAILFORMFIELD name followed by "_7", and a
     * repeated identifier overwrites the earlier entry.
     */
    private void setMailFormFields(MailData mailData, Mail result) {
        if ((mailData.getMailMetaData().getMailFormFields() != null) && (mailData.getMailMetaData().getMailFormFields()
                                                                                 .getMailFormField() != null)) {
            {
                result.setMailFormFields(new HashMap<>());
                for (MailFormFieldType element : mailData.getMailMetaData().getMailFormFields()
                                                         .getMailFormField()) {
                    FieldValue field = new FieldValue();
                    FieldType fieldType = new FieldType();
                    fieldType.setLabel(element.getLabel());
                    fieldType.setIdentifier(FieldTypeClass.MAILFORMFIELD.getName() + "_" + element.getValueIdentifier());
                    fieldType.setType(element.getDataType());
                    fieldType.setFieldTypeClass(FieldTypeClass.MAILFORMFIELD);
                    SpecificationsType specification = element.getSpecifications();
                    if (specification != null) {
                        setSpecifications(fieldType, specification.getSpecification());
                    }
                    field.setFieldType(fieldType);
                    field.setMail(result);
                    field.setValue(element.getValue());
                    result.getMailFormFields().put(FieldTypeClass.MAILFORMFIELD.getName() + "_" + element
                            .getValueIdentifier(), field);
                }
            }
        }
    }

    /**
     * Copies each registered document attachment with its ids, file details, revision and status
     * and links it back to the mail.
     */
    private void setRegisteredDocumentAttachments(MailData mailData, Mail result) {
        if ((mailData.getMailMetaData().getAttachments() != null) && (mailData.getMailMetaData().getAttachments()
                                                                              .getRegisteredDocumentAttachment() != null)) {
            {
                result.setDocumentAttachments(new HashSet<>());
                for (RegisteredDocumentAttachmentType element : mailData.getMailMetaData().getAttachments()
                                                                         .getRegisteredDocumentAttachment()) {
                    RegisteredDocumentAttachment attachment = new RegisteredDocumentAttachment();
                    attachment.setAttachmentId(element.getAttachmentId());
                    attachment.setConfidential(element.isConfidential());
                    attachment.setDocumentId(element.getDocumentId());
                    attachment.setDocumentNo(element.getDocumentNo());
                    attachment.setFileName(element.getFileName());
                    attachment.setFileSize((long) element.getFileSize());
                    attachment.setRegisteredAs(element.getRegisteredAs());
                    attachment.setRevision(element.getRevision());
                    attachment.setStatus(element.getStatus());
                    attachment.setTitle(element.getTitle());
                    attachment.setMail(result);
                    // The revision date is optional; when present it is read at UTC like the
                    // mail's own dates.
                    if (element.getRevisionDate() != null) {
                        attachment.setRevisionDate(
                                LocalDateTime.ofInstant(element.getRevisionDate().toGregorianCalendar()
                                                                .getTime().toInstant(), ZoneOffset.UTC));
                    }
                    result.getDocumentAttachments().add(attachment);
                }
            }
        }
    }

    /**
     * Mail attachments refer to other mails: their id, number, subject, sender name and
     * organization are copied, and the sent date, when present, is read at UTC.
     */
    private void setMailAttachments(MailData mailData, Mail result) {
        if ((mailData.getMailMetaData().getAttachments() != null) && (mailData.getMailMetaData().getAttachments()
                                                                              .getMailAttachment() != null)) {
            {
                result.setMailAttachments(new HashSet<>());
                for (MailAttachmentType element : mailData.getMailMetaData().getAttachments()
                                                          .getMailAttachment()) {
                    MailAttachment attachment = new MailAttachment();
                    attachment.setFromNameValue(element.getFromName());
                    attachment.setFromOrgValue(element.getFromOrg());
                    attachment.setMailId(element.getMailId());
                    attachment.setMailNo(element.getMailNo());
                    attachment.setSubject(element.getSubject());
                    if (element.getSentDate() != null) {
                        attachment.setSentDate(LocalDateTime.ofInstant(element.getSentDate()
                                                                               .toGregorianCalendar().getTime().toInstant(), ZoneOffset.UTC));
                    }
                    result.getMailAttachments().add(attachment);
                }
            }
        }
    }

    /**
     * Local file attachments carry only id, file name and size.
     */
    private void setLocalFileAttachments(MailData mailData, Mail result) {
        if ((mailData.getMailMetaData().getAttachments() != null) && (mailData.getMailMetaData().getAttachments()
                                                                              .getLocalFileAttachment() != null)) {
            {
                result.setLocalFileAttachments(new HashSet<>());
                for (LocalFileAttachmentType element : mailData.getMailMetaData().getAttachments()
                                                               .getLocalFileAttachment()) {
                    LocalFileAttachment attachment = new LocalFileAttachment();
                    attachment.setAttachmentId(element.getAttachmentId());
                    attachment.setFileName(element.getFileName());
                    attachment.setFileSize(element.getFileSize());
                    result.getLocalFileAttachments().add(attachment);
                }
            }
        }
    }

    /**
     * Null-tolerant specification builder: a null or empty list and null elements are skipped, and
     * the entity's set is created on the first added specification, so a type with no usable
     * specification keeps its set unset. Options are gathered into a set and only the first value
     * is kept.
     */
    private void setSpecifications(FieldType result, List<SpecificationType> list) {
        if ((list != null) && (list.size() > 0)) {
            {
                for (SpecificationType specificationType : list) {
                    {
                        if (specificationType != null) {
                            FieldSpecification field = new FieldSpecification();
                            field.setName(specificationType.getName());
                            field.setOptions(new HashSet<>());
                            if (specificationType.getOption() != null) {
                                for (OptionType option : specificationType.getOption()) {
                                    {
                                        field.getOptions().add(option.getValue());
                                    }
                                }
                            }
                            if (specificationType.getValue() != null && !specificationType.getValue().isEmpty())
                            { field.setValue(specificationType.getValue().get(0)); }
                            // Lazy creation lets callers skip pre-allocating the set; an existing
                            // set is appended to rather than replaced.
                            Set<FieldSpecification> specifications = result.getSpecifications();
                            if (specifications == null) {
                                specifications = new HashSet<>();
                                result.setSpecifications(specifications);
                            }
                            specifications.add(field);
                        }
                    }
                }
            }
        }
    }


}
