package com.soldenor.lcpa.ap.backend.dto;

import java.util.List;

/**
 * The versions file of the update server: one entry per product and version.
 */
public class UpgradeInfoDto {
    private List<ProductVersionDto> versions;

    public List<ProductVersionDto> getVersions() {
        return versions;
    }

    public void setVersions(List<ProductVersionDto> versions) {
        this.versions = versions;
    }

    /**
     * productName is the product's display name; version has the form a.b.c.d.
     */
    public static class ProductVersionDto {
        private String productName;
        private String version;

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
