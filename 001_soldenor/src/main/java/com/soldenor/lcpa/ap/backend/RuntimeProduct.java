/*
 * Holds the running product and its version in static fields shared across the JVM, written
 * through the setters, which log each value at debug level, and read anywhere through the getters;
 * both read null until set.
 */
package com.soldenor.lcpa.ap.backend;

import com.soldenor.lcpa.ap.backend.common.SupportedProducts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeProduct {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeProduct.class);
    private static SupportedProducts product;
    private static String productVersion;

    public static SupportedProducts getProduct() {
        return product;
    }

    public static String getProductVersion() {
        return productVersion;
    }

    public static void setProduct(SupportedProducts product) {
        LOGGER.debug("set product : " + product);
        RuntimeProduct.product = product;
    }

    public static void setProductVersion(String productVersion) {
        LOGGER.debug("setProductVersion : " + productVersion);
        RuntimeProduct.productVersion = productVersion;
    }
}
