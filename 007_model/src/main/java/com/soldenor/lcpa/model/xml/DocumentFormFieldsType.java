/*
 * JAXB holder for a document type's id and value plus a list of form fields. Each form field is
 * written as a ProjectField element.
 */
package com.soldenor.lcpa.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentFormFieldsType")
public class DocumentFormFieldsType {



    /**
     * The element name is ProjectField, not the field name. docTypeId and docTypeValue have no
     * annotation, but field access still binds them as elements named after the fields.
     */
    @XmlElement(name = "ProjectField")
    protected List<DocumentFormFieldType> documentFormField;
    protected String docTypeId;
    protected String docTypeValue;
   
    public String getDocTypeId() {
         return docTypeId;
     }
 
 
     public void setDocTypeId(String docTypeId) {
         this.docTypeId = docTypeId;
     }

    public String getDocTypeValue() {
        return docTypeValue;
    }


    public void setDocTypeValue(String docTypeValue) {
        this.docTypeValue = docTypeValue;
    }
    /**
     * The accessor names differ from the field name. The list reference is returned and replaced
     * as a whole, and it is null until set or unmarshalled.
     */
    public List<DocumentFormFieldType> getDocumentProjectFormField() {
        return documentFormField;
    }

    public void setDocumentProjectFormField(List<DocumentFormFieldType> documentFormField) {
        this.documentFormField = documentFormField;
    }

 

 

}
