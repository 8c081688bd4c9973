/*
 * Holds contract and package numbers as lists of strings. Both start null, and each setter keeps
 * the list reference it receives, so later changes to that list show through the getter.
 */
package com.soldenor.lcpa.ap.backend.dto;

import java.util.List;

public class DocumentMultiValueFieldsDto {
    private List<String> contractNumber;
    private List<String> packageNumber;

    public List<String> getContractNumber() {
        return this.contractNumber;
    }

    public void setContractNumber(final List<String> contractNumber) {
        this.contractNumber = contractNumber;
    }

    public List<String> getPackageNumber() {
        return this.packageNumber;
    }

    public void setPackageNumber(final List<String> packageNumber) {
        this.packageNumber = packageNumber;
    }
}
