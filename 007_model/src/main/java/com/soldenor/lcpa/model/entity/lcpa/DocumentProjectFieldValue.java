/*
 * An empty class whose only content is the Jackson filter id DocTypeProjectFieldValue.
 */
package com.soldenor.lcpa.model.entity.lcpa;

import com.fasterxml.jackson.annotation.JsonFilter;

@JsonFilter("DocTypeProjectFieldValue")
public class DocumentProjectFieldValue {
}
