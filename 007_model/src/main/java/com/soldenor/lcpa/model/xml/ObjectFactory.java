package com.soldenor.lcpa.model.xml;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * generated in the com.soldenor.lcpa.model.xml package.
 * <p/>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation
 * for XML content. The Java representation of XML content can consist of schema derived interfaces
 * and classes representing the binding of schema type definitions, element declarations and model
 * groups.  Factory methods for each of these are provided in this class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Empty namespace URI, so RegisterSchema is a root element in no namespace, matching the
     * unprefixed {} type references in the schema fragments.
     */
    private final static QName _RegisterSchema_QNAME = new QName("", "RegisterSchema");

    public RegisterSchemaType createRegisterSchemaType() {
        return new RegisterSchemaType();
    }

    /**
     * Create an instance of {@link SchemaValueType }
     */
    public SchemaValueType createSchemaValueType() {
        return new SchemaValueType();
    }

    /**
     * Create an instance of {@link SearchSchemaFieldsType }
     */
    public SearchSchemaFieldsType createSearchSchemaFieldsType() {
        return new SearchSchemaFieldsType();
    }

    /**
     * Create an instance of {@link SearchResultFieldType }
     */
    public SearchResultFieldType createSearchResultFieldType() {
        return new SearchResultFieldType();
    }

    /**
     * Create an instance of {@link SingleValueSchemaFieldType }
     */
    public SingleValueSchemaFieldType createSingleValueSchemaFieldType() {
        return new SingleValueSchemaFieldType();
    }

    /**
     * Create an instance of {@link MultiValueSchemaFieldType }
     */
    public MultiValueSchemaFieldType createMultiValueSchemaFieldType() {
        return new MultiValueSchemaFieldType();
    }

    /**
     * Create an instance of {@link AttributesType }
     */
    public AttributesType createAttributesType() {
        return new AttributesType();
    }

    /**
     * Create an instance of {@link SearchableFieldType }
     */
    public SearchableFieldType createSearchableFieldType() {
        return new SearchableFieldType();
    }

    /**
     * Create an instance of {@link EntityCreationSchemaFieldsType }
     */
    public EntityCreationSchemaFieldsType createEntityCreationSchemaFieldsType() {
        return new EntityCreationSchemaFieldsType();
    }

    /**
     * Create an instance of {@link SchemaValuesType }
     */
    public SchemaValuesType createSchemaValuesType() {
        return new SchemaValuesType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RegisterSchemaType }{@code >}
     */
    @XmlElementDecl(namespace = "", name = "RegisterSchema")
    public JAXBElement<RegisterSchemaType> createRegisterSchema(RegisterSchemaType value) {
        // RegisterSchemaType has no @XmlRootElement, so marshalling it as a document root needs
        // this wrapper. A null scope marks RegisterSchema as a global element declaration.
        return new JAXBElement<>(_RegisterSchema_QNAME, RegisterSchemaType.class, null, value);
    }

}
