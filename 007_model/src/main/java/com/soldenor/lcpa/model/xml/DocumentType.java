package com.soldenor.lcpa.model.xml;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Element;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Fields are bound directly, so JAXB reads and writes them without calling the accessors below.
 * The XML name comes from each annotation, not from the field or method name. No propOrder is
 * given, so child element order is not pinned to a schema sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentType")
public class DocumentType implements Serializable {

    /**
     * Only this calendar is pinned to xs:dateTime. The other calendar fields are written in
     * whatever lexical form their set fields produce; a value with only year, month and day set
     * prints as a plain date with no time part.
     */
    @XmlElement(name = "DateApproved")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar dateApproved;
    /**
     * Every flag here is a Boolean wrapper, so an absent element reads back as null, not false.
     * Unboxing it in a condition throws NullPointerException.
     */
    @XmlElement(name = "AsBuiltRequired")
    protected Boolean asBuiltRequired;
    /**
     * Attribute1 to Attribute4 each bind to their own complex type rather than to a string.
     */
    @XmlElement(name = "Attribute1")
    protected Attribute1Type attribute1;
    @XmlElement(name = "Attribute2")
    protected Attribute2Type attribute2;
    @XmlElement(name = "Attribute3")
    protected Attribute3Type attribute3;
    @XmlElement(name = "Attribute4")
    protected Attribute4Type attribute4;
    @XmlElement(name = "Author")
    protected String        author;
    @XmlElement(name = "AuthorisedBy")
    protected String        authorisedBy;
    @XmlElement(name = "Category")
    protected String        category;
    @XmlElement(name = "Check1")
    protected Boolean       check1;
    @XmlElement(name = "Check2")
    protected Boolean       check2;
    @XmlElement(name = "Comments")
    protected String        comments;
    @XmlElement(name = "Confidential")
    protected Boolean       confidential;
    /**
     * Holds a nested list type as a single element. Its accessors sit at the end of the class,
     * apart from the other fields.
     */
    @XmlElement(name = "ConfidentialUserAccessList")
    protected ConfidentialUserIdListType confidentialUserAccessList;
    @XmlElement(name = "ContractDeliverable")
    protected Boolean       contractDeliverable;
    /**
     * Each entry is written as its own ContractNumber element, repeated in list order. A null or
     * empty list writes no element at all.
     */
    @XmlElement(name = "ContractNumber")
    protected List<String>   contractNumber;
    @XmlElement(name = "ContractorDocumentNumber")
    protected String        contractorDocumentNumber;
    @XmlElement(name = "ContractorRevision")
    protected String        contractorRevision;
    @XmlElement(name = "Current")
    protected Boolean       current;
    @XmlElement(name = "Date1")
    protected XMLGregorianCalendar date1;
    @XmlElement(name = "Date2")
    protected XMLGregorianCalendar date2;
    @XmlElement(name = "DateCreated")
    protected XMLGregorianCalendar dateCreated;
    @XmlElement(name = "DateForReview")
    protected XMLGregorianCalendar dateForReview;
    @XmlElement(name = "DateModified")
    protected XMLGregorianCalendar dateModified;
    @XmlElement(name = "DateReviewed")
    protected XMLGregorianCalendar dateReviewed;
    @XmlElement(name = "Discipline")
    protected String        discipline;
    @XmlElement(name = "DocumentNumber")
    protected String        documentNumber;
    /**
     * Long wrapper, so a missing VersionNumber element leaves null rather than 0.
     */
    @XmlElement(name = "VersionNumber")
    protected Long          versionNumber;
    @XmlElement(name = "DocumentStatus")
    protected String        documentStatus;
    /**
     * The DocumentType child element is bound to field type and reached through getDocumentType
     * and setDocumentType. It shares its name with this class's XML type but carries a plain
     * string.
     */
    @XmlElement(name = "DocumentType")
    protected String        type;
    /**
     * Long here, while LocalFileAttachmentType holds its FileSize as an int. Values above
     * 2,147,483,647 fit here but not there.
     */
    @XmlElement(name = "FileSize")
    protected Long          fileSize;
    /**
     * The element name is Filename with a lower-case n, unlike FileName on
     * LocalFileAttachmentType. XML names are case-sensitive, so this spelling must match the
     * documents exactly.
     */
    @XmlElement(name = "Filename")
    protected String        fileName;
    @XmlElement(name = "MarkupLastModifiedDate")
    protected XMLGregorianCalendar markupLastModifiedDate;
    @XmlElement(name = "MilestoneDate")
    protected XMLGregorianCalendar milestoneDate;
    /**
     * Integer wrapper, so an absent element gives null, not 0.
     */
    @XmlElement(name = "NumberOfMarkups")
    protected Integer       numberOfMarkups;
    /**
     * Repeated like ContractNumber: one PackageNumber element per entry, and none for a null or
     * empty list.
     */
    @XmlElement(name = "PackageNumber")
    protected List<String>   packageNumber;
    /**
     * Kept as text, so no numeric form or range such as 0 to 100 is checked here.
     */
    @XmlElement(name = "PercentComplete")
    protected String        percentComplete;
    @XmlElement(name = "PlannedSubmissionDate")
    protected XMLGregorianCalendar plannedSubmissionDate;
    @XmlElement(name = "PrintSize")
    protected String        printSize;
    @XmlElement(name = "ProjectField1")
    protected String        projectField1;
    @XmlElement(name = "ProjectField2")
    protected String        projectField2;
    @XmlElement(name = "ProjectField3")
    protected String        projectField3;
    @XmlElement(name = "Reference")
    protected String        reference;
    @XmlElement(name = "ReviewSource")
    protected String        reviewSource;
    @XmlElement(name = "ReviewStatus")
    protected String        reviewStatus;
    @XmlElement(name = "Revision")
    protected String        revision;
    @XmlElement(name = "RevisionDate")
    protected XMLGregorianCalendar revisionDate;
    @XmlElement(name = "Scale")
    protected String        scale;
    @XmlElement(name = "TagNumber")
    protected String        tagNumber;
    @XmlElement(name = "Title")
    protected String        title;
    @XmlElement(name = "ToClientDate")
    protected XMLGregorianCalendar toClientDate;
    /**
     * The element name is Vdrcode with only the first letter capitalised, and it must match in
     * that case.
     */
    @XmlElement(name = "Vdrcode")
    protected String        vdrcode;
    @XmlElement(name = "VendorDocumentNumber")
    protected String        vendorDocumentNumber;
    @XmlElement(name = "VendorRevision")
    protected String        vendorRevision;
    /**
     * Written as an attribute on this element, not as a child element. It is the only attribute in
     * the class and is marked required.
     */
    @XmlAttribute(name = "DocumentId", required = true)
    protected String        documentId;

    /**
     * SelectList1 to SelectList10 are free strings. Nothing here limits them to a set of allowed
     * values.
     */
    @XmlElement(name = "SelectList1")
    protected String selectList1;
    @XmlElement(name = "SelectList2")
    protected String selectList2;
    @XmlElement(name = "SelectList3")
    protected String selectList3;
    @XmlElement(name = "SelectList4")
    protected String selectList4;
    @XmlElement(name = "SelectList5")
    protected String selectList5;
    @XmlElement(name = "SelectList6")
    protected String selectList6;
    @XmlElement(name = "SelectList7")
    protected String selectList7;
    @XmlElement(name = "SelectList8")
    protected String selectList8;
    @XmlElement(name = "SelectList9")
    protected String selectList9;
    @XmlElement(name = "SelectList10")
    protected String selectList10;

    /**
     * This element name is all lower case, unlike every other element here. It holds a string,
     * separate from the dateApproved calendar.
     */
    @XmlElement(name = "approved")
    protected String approved;

    @XmlElement(name = "FileType")
    protected String fileType;

    @XmlElement(name = "TrackingId")
    protected String        trackingId;

    @XmlElement(name = "Comments2")
    protected String        comments2;

    @XmlElement(name = "Registered")
    protected XMLGregorianCalendar registered;

    /**
     * Collects child elements that match none of the named fields, so unknown content is kept on
     * unmarshal and written back on marshal instead of being dropped.
     */
    @XmlAnyElement
    protected List<Element> any;

    /**
     * Gets the value of the any property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Element }
     *
     *
     */
    public List<Element> getAny() {
        // Returns the field itself. It stays null until set or filled by unmarshalling, so callers
        // must check for null before adding to it.
        return this.any;
    }

    /**
     * Stores the caller's list, not a copy. Later changes the caller makes to that list show up in
     * this object.
     */
    public void setAny(final List<Element> any) {
        this.any = any;
    }

    /**
     * Gets the value of the dateApproved property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDateApproved() {
        return this.dateApproved;
    }

    /**
     * Sets the value of the dateApproved property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDateApproved(final XMLGregorianCalendar value) {
        this.dateApproved = value;
    }

    /**
     * Gets the value of the asBuiltRequired property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isAsBuiltRequired() {
        // A null result means AsBuiltRequired was absent. getAsBuiltRequired reads the same field
        // under the get prefix.
        return this.asBuiltRequired;
    }

    /**
     * Sets the value of the asBuiltRequired property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *
     */
    public void setAsBuiltRequired(final Boolean value) {
        this.asBuiltRequired = value;
    }

    /**
     * Gets the value of the attribute1 property.
     *
     * @return possible object is {@link Attribute1Type }
     *
     */
    public Attribute1Type getAttribute1() {
        return this.attribute1;
    }

    /**
     * Sets the value of the attribute1 property.
     *
     * @param value
     *            allowed object is {@link Attribute1Type }
     *
     */
    public void setAttribute1(final Attribute1Type value) {
        this.attribute1 = value;
    }

    /**
     * Gets the value of the attribute2 property.
     *
     * @return possible object is {@link Attribute2Type }
     *
     */
    public Attribute2Type getAttribute2() {
        return this.attribute2;
    }

    /**
     * Sets the value of the attribute2 property.
     *
     * @param value
     *            allowed object is {@link Attribute2Type }
     *
     */
    public void setAttribute2(final Attribute2Type value) {
        this.attribute2 = value;
    }

    /**
     * Gets the value of the attribute3 property.
     *
     * @return possible object is {@link Attribute3Type }
     *
     */
    public Attribute3Type getAttribute3() {
        return this.attribute3;
    }

    /**
     * Sets the value of the attribute3 property.
     *
     * @param value
     *            allowed object is {@link Attribute3Type }
     *
     */
    public void setAttribute3(final Attribute3Type value) {
        this.attribute3 = value;
    }

    /**
     * Gets the value of the attribute4 property.
     *
     * @return possible object is {@link Attribute4Type }
     *
     */
    public Attribute4Type getAttribute4() {
        return this.attribute4;
    }

    /**
     * Sets the value of the attribute4 property.
     *
     * @param value
     *            allowed object is {@link Attribute4Type }
     *
     */
    public void setAttribute4(final Attribute4Type value) {
        this.attribute4 = value;
    }

    /**
     * Gets the value of the author property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAuthor() {
        return this.author;
    }

    /**
     * Sets the value of the author property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setAuthor(final String value) {
        this.author = value;
    }

    /**
     * Gets the value of the authorisedBy property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAuthorisedBy() {
        return this.authorisedBy;
    }

    /**
     * Sets the value of the authorisedBy property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setAuthorisedBy(final String value) {
        this.authorisedBy = value;
    }

    /**
     * Gets the value of the category property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getCategory() {
        return this.category;
    }

    /**
     * Sets the value of the category property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setCategory(final String value) {
        this.category = value;
    }

    /**
     * Gets the value of the check1 property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isCheck1() {
        return this.check1;
    }

    /**
     * Sets the value of the check1 property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *
     */
    public void setCheck1(final Boolean value) {
        this.check1 = value;
    }

    /**
     * Gets the value of the check2 property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isCheck2() {
        return this.check2;
    }

    /**
     * Sets the value of the check2 property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *
     */
    public void setCheck2(final Boolean value) {
        this.check2 = value;
    }

    /**
     * Gets the value of the comments property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getComments() {
        return this.comments;
    }

    /**
     * Sets the value of the comments property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setComments(final String value) {
        this.comments = value;
    }

    /**
     * Gets the value of the confidential property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isConfidential() {
        return this.confidential;
    }

    /**
     * Sets the value of the confidential property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *
     */
    public void setConfidential(final Boolean value) {
        this.confidential = value;
    }

    /**
     * Gets the value of the contractDeliverable property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isContractDeliverable() {
        return this.contractDeliverable;
    }

    /**
     * Sets the value of the contractDeliverable property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *
     */
    public void setContractDeliverable(final Boolean value) {
        this.contractDeliverable = value;
    }

    /**
     * Returns the field itself. It is null until set or unmarshalled, and changes to the returned
     * list change this object.
     */
    public List<String> getContractNumber() {
        return contractNumber;
    }

    /**
     * Keeps the given list by reference. Passing null removes every ContractNumber element from
     * the output.
     */
    public void setContractNumber(List<String> contractNumber) {
        this.contractNumber = contractNumber;
    }

    /**
     * Gets the value of the contractorDocumentNumber property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getContractorDocumentNumber() {
        return this.contractorDocumentNumber;
    }

    /**
     * Sets the value of the contractorDocumentNumber property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setContractorDocumentNumber(final String value) {
        this.contractorDocumentNumber = value;
    }

    /**
     * Gets the value of the contractorRevision property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getContractorRevision() {
        return this.contractorRevision;
    }

    /**
     * Sets the value of the contractorRevision property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setContractorRevision(final String value) {
        this.contractorRevision = value;
    }

    /**
     * Gets the value of the current property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isCurrent() {
        return this.current;
    }

    /**
     * Sets the value of the current property.
     *
     * @param value
     *            allowed object is {@link Boolean }
     *
     */
    public void setCurrent(final Boolean value) {
        this.current = value;
    }

    /**
     * Gets the value of the date1 property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDate1() {
        return this.date1;
    }

    /**
     * Sets the value of the date1 property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDate1(final XMLGregorianCalendar value) {
        this.date1 = value;
    }

    /**
     * Gets the value of the date2 property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDate2() {
        return this.date2;
    }

    /**
     * Sets the value of the date2 property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDate2(final XMLGregorianCalendar value) {
        this.date2 = value;
    }

    /**
     * Gets the value of the dateCreated property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDateCreated() {
        return this.dateCreated;
    }

    /**
     * Sets the value of the dateCreated property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDateCreated(final XMLGregorianCalendar value) {
        this.dateCreated = value;
    }

    /**
     * Gets the value of the dateForReview property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDateForReview() {
        return this.dateForReview;
    }

    /**
     * Sets the value of the dateForReview property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDateForReview(final XMLGregorianCalendar value) {
        this.dateForReview = value;
    }

    /**
     * Gets the value of the dateModified property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDateModified() {
        return this.dateModified;
    }

    /**
     * Sets the value of the dateModified property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDateModified(final XMLGregorianCalendar value) {
        this.dateModified = value;
    }

    /**
     * Gets the value of the dateReviewed property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDateReviewed() {
        return this.dateReviewed;
    }

    /**
     * Sets the value of the dateReviewed property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDateReviewed(final XMLGregorianCalendar value) {
        this.dateReviewed = value;
    }

    /**
     * Gets the value of the discipline property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDiscipline() {
        return this.discipline;
    }

    /**
     * Sets the value of the discipline property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setDiscipline(final String value) {
        this.discipline = value;
    }

    /**
     * Gets the value of the documentNumber property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDocumentNumber() {
        return this.documentNumber;
    }

    /**
     * Sets the value of the documentNumber property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setDocumentNumber(final String value) {
        this.documentNumber = value;
    }

    /**
     * Gets the value of the versionNumber property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getVersionNumber() {
        return this.versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     *
     * @param value
     *            allowed object is {@link Long }
     *
     */
    public void setVersionNumber(final Long value) {
        this.versionNumber = value;
    }

    /**
     * Gets the value of the documentStatus property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDocumentStatus() {
        return this.documentStatus;
    }

    /**
     * Sets the value of the documentStatus property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setDocumentStatus(final String value) {
        this.documentStatus = value;
    }

    /**
     * Gets the value of the documentType property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDocumentType() {
        // Reads field type, which holds the DocumentType element. The accessor name follows the
        // element, not the field.
        return this.type;
    }

    /**
     * Sets the value of the documentType property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setDocumentType(final String value) {
        // Writes field type. The XML element stays DocumentType whatever the field is called.
        this.type = value;
    }

    /**
     * Gets the value of the fileSize property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getFileSize() {
        return this.fileSize;
    }

    /**
     * Sets the value of the fileSize property.
     *
     * @param value
     *            allowed object is {@link Long }
     *
     */
    public void setFileSize(final Long value) {
        this.fileSize = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setFileName(final String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the markupLastModifiedDate property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getMarkupLastModifiedDate() {
        return this.markupLastModifiedDate;
    }

    /**
     * Sets the value of the markupLastModifiedDate property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setMarkupLastModifiedDate(final XMLGregorianCalendar value) {
        this.markupLastModifiedDate = value;
    }

    /**
     * Gets the value of the milestoneDate property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getMilestoneDate() {
        return this.milestoneDate;
    }

    /**
     * Sets the value of the milestoneDate property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setMilestoneDate(final XMLGregorianCalendar value) {
        this.milestoneDate = value;
    }

    /**
     * Gets the value of the numberOfMarkups property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getNumberOfMarkups() {
        return this.numberOfMarkups;
    }

    /**
     * Sets the value of the numberOfMarkups property.
     *
     * @param value
     *            allowed object is {@link Integer }
     *
     */
    public void setNumberOfMarkups(final Integer value) {
        this.numberOfMarkups = value;
    }

    /**
     * Same contract as getContractNumber: the returned list is the field itself, possibly null.
     */
    public List<String> getPackageNumber() {
        return packageNumber;
    }

    /**
     * Keeps the given list by reference. Null writes no PackageNumber elements.
     */
    public void setPackageNumber(List<String> packageNumber) {
        this.packageNumber = packageNumber;
    }

    /**
     * Gets the value of the percentComplete property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getPercentComplete() {
        return this.percentComplete;
    }

    /**
     * Sets the value of the percentComplete property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setPercentComplete(final String value) {
        this.percentComplete = value;
    }

    /**
     * Gets the value of the plannedSubmissionDate property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getPlannedSubmissionDate() {
        return this.plannedSubmissionDate;
    }

    /**
     * Sets the value of the plannedSubmissionDate property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setPlannedSubmissionDate(final XMLGregorianCalendar value) {
        this.plannedSubmissionDate = value;
    }

    /**
     * Gets the value of the printSize property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getPrintSize() {
        return this.printSize;
    }

    /**
     * Sets the value of the printSize property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setPrintSize(final String value) {
        this.printSize = value;
    }

    /**
     * Gets the value of the projectField1 property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProjectField1() {
        return this.projectField1;
    }

    /**
     * Sets the value of the projectField1 property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setProjectField1(final String value) {
        this.projectField1 = value;
    }

    /**
     * Gets the value of the projectField2 property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProjectField2() {
        return this.projectField2;
    }

    /**
     * Sets the value of the projectField2 property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setProjectField2(final String value) {
        this.projectField2 = value;
    }

    /**
     * Gets the value of the projectField3 property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getProjectField3() {
        return this.projectField3;
    }

    /**
     * Sets the value of the projectField3 property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setProjectField3(final String value) {
        this.projectField3 = value;
    }

    /**
     * Gets the value of the reference property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getReference() {
        return this.reference;
    }

    /**
     * Sets the value of the reference property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setReference(final String value) {
        this.reference = value;
    }

    /**
     * Gets the value of the reviewSource property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getReviewSource() {
        return this.reviewSource;
    }

    /**
     * Sets the value of the reviewSource property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setReviewSource(final String value) {
        this.reviewSource = value;
    }

    /**
     * Gets the value of the reviewStatus property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getReviewStatus() {
        return this.reviewStatus;
    }

    /**
     * Sets the value of the reviewStatus property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setReviewStatus(final String value) {
        this.reviewStatus = value;
    }

    /**
     * Gets the value of the revision property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getRevision() {
        return this.revision;
    }

    /**
     * Sets the value of the revision property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setRevision(final String value) {
        this.revision = value;
    }

    /**
     * Gets the value of the revisionDate property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getRevisionDate() {
        return this.revisionDate;
    }

    /**
     * Sets the value of the revisionDate property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setRevisionDate(final XMLGregorianCalendar value) {
        this.revisionDate = value;
    }

    /**
     * Gets the value of the scale property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getScale() {
        return this.scale;
    }

    /**
     * Sets the value of the scale property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setScale(final String value) {
        this.scale = value;
    }

    /**
     * Gets the value of the tagNumber property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTagNumber() {
        return this.tagNumber;
    }

    /**
     * Sets the value of the tagNumber property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setTagNumber(final String value) {
        this.tagNumber = value;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the value of the title property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setTitle(final String value) {
        this.title = value;
    }

    /**
     * Gets the value of the toClientDate property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getToClientDate() {
        return this.toClientDate;
    }

    /**
     * Sets the value of the toClientDate property.
     *
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setToClientDate(final XMLGregorianCalendar value) {
        this.toClientDate = value;
    }

    /**
     * Gets the value of the vdrcode property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getVdrcode() {
        return this.vdrcode;
    }

    /**
     * Sets the value of the vdrcode property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setVdrcode(final String value) {
        this.vdrcode = value;
    }

    /**
     * Gets the value of the vendorDocumentNumber property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getVendorDocumentNumber() {
        return this.vendorDocumentNumber;
    }

    /**
     * Sets the value of the vendorDocumentNumber property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setVendorDocumentNumber(final String value) {
        this.vendorDocumentNumber = value;
    }

    /**
     * Gets the value of the vendorRevision property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getVendorRevision() {
        return this.vendorRevision;
    }

    /**
     * Sets the value of the vendorRevision property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setVendorRevision(final String value) {
        this.vendorRevision = value;
    }

    /**
     * Gets the value of the documentId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDocumentId() {
        // Read from the DocumentId attribute, not from a child element.
        return this.documentId;
    }

    /**
     * Sets the value of the documentId property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setDocumentId(final String value) {
        this.documentId = value;
    }

	public String getApproved() {
		return approved;
	}

	public void setApproved(String approved) {
		this.approved = approved;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public void setTrackingId(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Reads the same field as isAsBuiltRequired. Bean introspection accepts an is-prefixed getter
	 * only for a primitive boolean, so this get form is what exposes a Boolean wrapper as a bean
	 * property.
	 */
	public Boolean getAsBuiltRequired() {
		return asBuiltRequired;
	}

	/**
	 * Same field as isCheck1, exposed under the get prefix for bean tools, as with
	 * getAsBuiltRequired.
	 */
	public Boolean getCheck1() {
		return check1;
	}

	/**
	 * Same field as isCheck2, exposed under the get prefix.
	 */
	public Boolean getCheck2() {
		return check2;
	}

	/**
	 * Same field as isConfidential, exposed under the get prefix.
	 */
	public Boolean getConfidential() {
		return confidential;
	}

	/**
	 * Same field as isContractDeliverable, exposed under the get prefix.
	 */
	public Boolean getContractDeliverable() {
		return contractDeliverable;
	}

	/**
	 * Same field as isCurrent, exposed under the get prefix.
	 */
	public Boolean getCurrent() {
		return current;
	}

	public String getComments2() {
		return comments2;
	}

	public void setComments2(String comments2) {
		this.comments2 = comments2;
	}

	public XMLGregorianCalendar getRegistered() {
		return registered;
	}

	public void setRegistered(XMLGregorianCalendar registered) {
		this.registered = registered;
	}

	public String getSelectList1() {
		return selectList1;
	}

	public void setSelectList1(String selectList1) {
		this.selectList1 = selectList1;
	}

	public String getSelectList2() {
		return selectList2;
	}

	public void setSelectList2(String selectList2) {
		this.selectList2 = selectList2;
	}

	public String getSelectList3() {
		return selectList3;
	}

	public void setSelectList3(String selectList3) {
		this.selectList3 = selectList3;
	}

	public String getSelectList4() {
		return selectList4;
	}

	public void setSelectList4(String selectList4) {
		this.selectList4 = selectList4;
	}

	public String getSelectList5() {
		return selectList5;
	}

	public void setSelectList5(String selectList5) {
		this.selectList5 = selectList5;
	}

	public String getSelectList6() {
		return selectList6;
	}

	public void setSelectList6(String selectList6) {
		this.selectList6 = selectList6;
	}

	public String getSelectList7() {
		return selectList7;
	}

	public void setSelectList7(String selectList7) {
		this.selectList7 = selectList7;
	}

	public String getSelectList8() {
		return selectList8;
	}

	public void setSelectList8(String selectList8) {
		this.selectList8 = selectList8;
	}

	public String getSelectList9() {
		return selectList9;
	}

	public void setSelectList9(String selectList9) {
		this.selectList9 = selectList9;
	}

	public String getSelectList10() {
		return selectList10;
	}

	public void setSelectList10(String selectList10) {
		this.selectList10 = selectList10;
	}

	/**
	 * Returns the nested list object itself, or null when ConfidentialUserAccessList was absent.
	 */
	public ConfidentialUserIdListType getConfidentialUserAccessList() {
		return confidentialUserAccessList;
	}

	public void setConfidentialUserAccessList(ConfidentialUserIdListType confidentialUserAccessList) {
		this.confidentialUserAccessList = confidentialUserAccessList;
	}

}
