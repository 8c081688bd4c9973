/*
 * Builds FieldType entities from three kinds of XML field definitions: mail form fields,
 * document-form project fields and restricted fields. Each public method copies label and type,
 * tags the entity with its FieldTypeClass, and builds the identifier from that class's name, an
 * underscore and the XML identifier, so equal XML identifiers from different kinds stay distinct.
 * When the XML carries a specifications block, the method first gives the entity an empty set and
 * then lets the shared private helper fill it with one FieldSpecification per XML specification.
 */
package com.soldenor.lcpa.archive.converter;

import com.soldenor.lcpa.model.entity.lcpa.FieldSpecification;
import com.soldenor.lcpa.model.entity.lcpa.FieldType;
import com.soldenor.lcpa.model.entity.lcpa.enums.FieldTypeClass;
import com.soldenor.lcpa.model.xml.DocumentFormFieldType;
import com.soldenor.lcpa.model.xml.MailFormFieldType;
import com.soldenor.lcpa.model.xml.OptionType;
import com.soldenor.lcpa.model.xml.RestrictedFieldType;
import com.soldenor.lcpa.model.xml.SpecificationType;

import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Converts FieldType of the XML entity to the JPA entities
 */
@Component
public class FieldTypeConverter {

    public FieldType convertMailFormFieldType(MailFormFieldType fieldType) {
        FieldType result = new FieldType();
        // For an XML identifier "42" the stored identifier is the MAILFORMFIELD name followed by
        // "_42"; the other two methods do the same with their own class name.
        result.setIdentifier(FieldTypeClass.MAILFORMFIELD.getName() + "_" + fieldType.getIdentifier());
        result.setLabel(fieldType.getLabel());
        result.setType(fieldType.getType());
        result.setFieldTypeClass(FieldTypeClass.MAILFORMFIELD);
        if (fieldType.getSpecifications() != null) {
            {
                // The set must exist before the helper runs, because the helper adds to it without
                // creating it.
                result.setSpecifications(new HashSet<>());
                List<SpecificationType> list = fieldType.getSpecifications().getSpecification();
                setSpecifications(result, list);
            }
        }
        return result;
    }

    public FieldType convertDocTypeProjectFieldType(DocumentFormFieldType fieldType) {
        FieldType result = new FieldType();
        result.setIdentifier(FieldTypeClass.PROJECTFIELD_TYPE.getName() + "_" + fieldType.getIdentifier());
        result.setLabel(fieldType.getLabel());
        result.setType(fieldType.getType());
        result.setFieldTypeClass(FieldTypeClass.PROJECTFIELD_TYPE);
        if (fieldType.getSpecifications() != null) {
            {
                result.setSpecifications(new HashSet<>());
                List<SpecificationType> list = fieldType.getSpecifications().getSpecification();
                setSpecifications(result, list);
            }
        }
        return result;
    }

    public FieldType convertRestrictedFieldType(RestrictedFieldType fieldType) {
        FieldType result = new FieldType();
        result.setIdentifier(FieldTypeClass.RESTRICTEDFIELD.getName() + "_" + fieldType.getIdentifier());
        result.setLabel(fieldType.getLabel());
        result.setType(fieldType.getType());
        result.setFieldTypeClass(FieldTypeClass.RESTRICTEDFIELD);
        if (fieldType.getSpecifications() != null) {
            {
                result.setSpecifications(new HashSet<>());
                List<SpecificationType> list = fieldType.getSpecifications().getSpecification();
                setSpecifications(result, list);
            }
        }
        return result;
    }


    /**
     * Appends one FieldSpecification per list element to the entity's specification set.
     * Precondition: that set is already non-null, as each public method ensures before calling.
     */
    private void setSpecifications(FieldType result, List<SpecificationType> list) {
        {
            for (SpecificationType specificationType : list) {
                {
                    FieldSpecification field = new FieldSpecification();
                    field.setName(specificationType.getName());
                    // Options start as an empty set, so a specification without options still has
                    // a non-null set, and duplicate option values collapse into one entry.
                    field.setOptions(new HashSet<>());
                    if (specificationType.getOption() != null) {
                        for (OptionType option : specificationType.getOption()) {
                            {
                                field.getOptions().add(option.getValue());
                            }
                        }
                    }
                    // Only the first value is kept: for values ["A","B"] the specification value
                    // is "A", and for an empty or absent list it stays unset.
                    if (specificationType.getValue() != null && !specificationType.getValue().isEmpty())
                    { field.setValue(specificationType.getValue().get(0)); }
                    result.getSpecifications().add(field);
                }
            }
        }
    }
}
