/*
 * Spring bean that returns an access expression based on the product: denyAll for
 * SupportedProducts.LAP and permitAll otherwise. getAccess is synchronized.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.RuntimeProduct;
import com.soldenor.lcpa.ap.backend.common.SupportedProducts;

import org.springframework.stereotype.Component;

@Component
public class ProductBasedPermitOrDeny {

    private static final String PERMIT_ALL = "permitAll";
    private static final String DENY_ALL = "denyAll";


    public synchronized String getAccess() {
        if (RuntimeProduct.getProduct().equals(SupportedProducts.LAP)) {
            return DENY_ALL;
        } else {
            return PERMIT_ALL;
        }
    }

}
